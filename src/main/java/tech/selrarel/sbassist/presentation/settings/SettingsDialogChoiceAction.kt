/*
 * Invoking this passes the bound option's id to callbacks.onDialogChoice, so each option gets its
 * own no-argument handler.
 */
package tech.selrarel.sbassist.presentation.settings

internal class SettingsDialogChoiceAction(
  private val callbacks: SettingsCallbacks,
  private val option: SettingsChoiceOption,
) : () -> Unit {
  override fun invoke() {
    callbacks.onDialogChoice(option.id)
  }
}
