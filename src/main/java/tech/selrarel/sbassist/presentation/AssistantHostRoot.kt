/*
 * Chooses one of three full-screen surfaces from the host UI state and turns every interaction on
 * it into an AssistantHostEvent passed to onEvent. The composable keeps no state of its own:
 * state.surface picks the branch, and only the matching sub-state (app, settings or pairing) is
 * read and handed down. Each child gets lambdas that wrap their arguments in an event, so
 * navigation and settings decisions belong to whoever consumes onEvent. That consumer must supply
 * a new state for anything on screen to change. Whichever screen is shown receives the same
 * modifier.
 */
package tech.selrarel.sbassist.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tech.selrarel.sbassist.presentation.pairing.PairingScreen
import tech.selrarel.sbassist.presentation.settings.SettingsCallbacks
import tech.selrarel.sbassist.presentation.settings.SettingsScreen

/**
 * Stateless entry point: calling onEvent changes nothing here directly, so the caller has to hoist
 * AssistantHostUiState and recompose with the updated value after handling each event.
 */
@Composable
internal fun AssistantHostRoot(
    state: AssistantHostUiState,
    onEvent: (AssistantHostEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each branch is a separate call site. When the surface changes, the previous screen leaves
    // composition and any state it remembered is dropped, so returning to it starts fresh unless
    // that state lives in the host state.
    when (state.surface) {
        // onDismissTimeline sends TimelineSelected(null) instead of its own event, so closing the
        // timeline is the same as selecting no entry.
        AssistantSurface.APP -> AssistantAppRoot(
            state = state.app,
            callbacks = AssistantAppCallbacks(
                onAssistantAction = { onEvent(AssistantHostEvent.AssistantAction(it)) },
                onRouteSelected = { onEvent(AssistantHostEvent.ReviewRoute(it)) },
                onOpenSettings = { onEvent(AssistantHostEvent.OpenSettings) },
                onDestinationSelected = { onEvent(AssistantHostEvent.Destination(it)) },
                onHistoryQueryChange = { onEvent(AssistantHostEvent.HistoryQuery(it)) },
                onConversationSelected = { onEvent(AssistantHostEvent.ConversationSelected(it)) },
                onHistoryBack = { onEvent(AssistantHostEvent.HistoryBack) },
                onShowTimeline = { onEvent(AssistantHostEvent.TimelineSelected(it)) },
                onDismissTimeline = { onEvent(AssistantHostEvent.TimelineSelected(null)) },
                onHistoryRetry = { onEvent(AssistantHostEvent.RefreshHistory) },
                onToolsRetry = { onEvent(AssistantHostEvent.RefreshTools) },
                onHistoryLoadMore = { onEvent(AssistantHostEvent.LoadMoreHistory) },
                onTranscriptEdited = { onEvent(AssistantHostEvent.ReviewTranscript(it)) },
            ),
            modifier = modifier,
        )

        // onBack here and in the pairing branch both send CloseSurface, so leaving either surface
        // goes through the same event.
        AssistantSurface.SETTINGS -> SettingsScreen(
            state = state.settings,
            callbacks = SettingsCallbacks(
                onBack = { onEvent(AssistantHostEvent.CloseSurface) },
                onPairing = { onEvent(AssistantHostEvent.OpenPairing) },
                onServer = { onEvent(AssistantHostEvent.EditServer) },
                onProvider = { onEvent(AssistantHostEvent.SelectProvider) },
                onModel = { onEvent(AssistantHostEvent.SelectModel) },
                onEffort = { onEvent(AssistantHostEvent.SelectEffort) },
                onSpeechToText = { onEvent(AssistantHostEvent.SelectStt) },
                onTextToSpeech = { onEvent(AssistantHostEvent.SelectTts) },
                onSpeakAnswersChanged = { onEvent(AssistantHostEvent.SpeakAnswers(it)) },
                onFollowUpChanged = { onEvent(AssistantHostEvent.FollowUp(it)) },
                onAllowWhileLockedChanged = { onEvent(AssistantHostEvent.AllowLocked(it)) },
                onDiagnostics = { onEvent(AssistantHostEvent.ShowDiagnostics) },
                onUpdates = { onEvent(AssistantHostEvent.OpenUpdates) },
                onAssistantSettings = { onEvent(AssistantHostEvent.OpenAssistantSettings) },
                onSave = { onEvent(AssistantHostEvent.SaveSettings) },
                onInstallLisa = { onEvent(AssistantHostEvent.InstallLisa) },
                onPreviewVoice = { onEvent(AssistantHostEvent.PreviewVoice) },
                onDialogChoice = { onEvent(AssistantHostEvent.DialogChoice(it)) },
                onDialogTextChanged = { onEvent(AssistantHostEvent.DialogText(it)) },
                onDialogConfirm = { onEvent(AssistantHostEvent.DialogConfirm) },
                onDialogDismiss = { onEvent(AssistantHostEvent.DialogDismiss) },
            ),
            modifier = modifier,
        )

        // Pairing takes four plain lambdas rather than a callbacks object. Begin, cancel and
        // unpair each map one-to-one onto their own event, so what they actually do rests entirely
        // with the event handler.
        AssistantSurface.PAIRING -> PairingScreen(
            state = state.pairing,
            onBegin = { onEvent(AssistantHostEvent.BeginPairing) },
            onCancel = { onEvent(AssistantHostEvent.CancelPairing) },
            onUnpair = { onEvent(AssistantHostEvent.Unpair) },
            onBack = { onEvent(AssistantHostEvent.CloseSurface) },
            modifier = modifier,
        )
    }
}
