/*
 * Key function that ignores its item and returns null for every input.
 */
package tech.selrarel.sbassist.presentation.settings

object SettingsDialogNoItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
