package tech.selrarel.sbassist.presentation.settings

/**
 * One entry of a choice dialog: id goes back through onDialogChoice, label is display text.
 */
internal data class SettingsChoiceOption(
    val id: String,
    val label: String,
)
