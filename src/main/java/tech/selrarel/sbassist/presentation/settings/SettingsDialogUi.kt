/*
 * Describes the content of one settings dialog by its title, as a free-text field with its current
 * value, a pick among listed options, or a read-only message.
 */
package tech.selrarel.sbassist.presentation.settings

internal sealed interface SettingsDialogUi {
    val title: String

    data class TextInput(
        override val title: String,
        val value: String,
    ) : SettingsDialogUi

    data class Choices(
        override val title: String,
        val options: List<SettingsChoiceOption>,
        val selectedId: String?,
    ) : SettingsDialogUi

    data class Information(
        override val title: String,
        val message: String,
    ) : SettingsDialogUi
}
