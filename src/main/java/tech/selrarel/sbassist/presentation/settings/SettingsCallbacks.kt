/*
 * Groups event handlers into one value: parameterless actions, Boolean handlers for switch
 * changes, and String handlers for a dialog's choice and text.
 */
package tech.selrarel.sbassist.presentation.settings

/**
 * The last six handlers default to empty lambdas, so callers may leave them out and those events
 * then do nothing.
 */
data class SettingsCallbacks(
    val onBack: () -> Unit,
    val onPairing: () -> Unit,
    val onServer: () -> Unit,
    val onProvider: () -> Unit,
    val onModel: () -> Unit,
    val onEffort: () -> Unit,
    val onSpeechToText: () -> Unit,
    val onTextToSpeech: () -> Unit,
    val onSpeakAnswersChanged: (Boolean) -> Unit,
    val onFollowUpChanged: (Boolean) -> Unit,
    val onAllowWhileLockedChanged: (Boolean) -> Unit,
    val onDiagnostics: () -> Unit,
    val onUpdates: () -> Unit,
    val onAssistantSettings: () -> Unit,
    val onSave: () -> Unit,
    val onInstallLisa: () -> Unit = {},
    val onPreviewVoice: () -> Unit = {},
    val onDialogChoice: (String) -> Unit = {},
    val onDialogTextChanged: (String) -> Unit = {},
    val onDialogConfirm: () -> Unit = {},
    val onDialogDismiss: () -> Unit = {},
)
