/*
 * Defines the closed set of events a host screen can send. Requests with no input are singleton
 * data objects, and requests that need input are data classes carrying that value. Because the
 * interface is sealed, a when over it can be exhaustive, so adding a case makes every such when
 * handle it.
 */
package tech.selrarel.sbassist.presentation

/**
 * Internal limits the event set to this module. Data objects compare equal to themselves, so two
 * identical parameterless events cannot be told apart.
 */
internal sealed interface AssistantHostEvent {
    data class Destination(val destination: AssistantDestination): AssistantHostEvent
    data object BeginPairing: AssistantHostEvent
    data object CancelPairing: AssistantHostEvent
    data object CloseSurface: AssistantHostEvent
    data object EditServer: AssistantHostEvent
    data object RefreshTools: AssistantHostEvent
    data object RefreshHistory: AssistantHostEvent
    data object LoadMoreHistory: AssistantHostEvent
    data object PreviewVoice: AssistantHostEvent
    data object InstallLisa: AssistantHostEvent
    data object OpenAssistantSettings: AssistantHostEvent
    data object OpenSettings: AssistantHostEvent
    data object OpenUpdates: AssistantHostEvent
    data object ShowDiagnostics: AssistantHostEvent
    data object Unpair: AssistantHostEvent
    data object OpenPairing: AssistantHostEvent
    data object SaveSettings: AssistantHostEvent
    data object SelectModel: AssistantHostEvent
    data object SelectEffort: AssistantHostEvent
    data object SelectProvider: AssistantHostEvent
    data object SelectTts: AssistantHostEvent
    data object SelectStt: AssistantHostEvent
    data object HistoryBack: AssistantHostEvent
    data object DialogConfirm: AssistantHostEvent
    data object DialogDismiss: AssistantHostEvent
    /**
     * This toggle, FollowUp and SpeakAnswers each carry the requested Boolean state in enabled.
     */
    data class AllowLocked(val enabled: Boolean): AssistantHostEvent
    data class AssistantAction(val action: AssistantUiAction): AssistantHostEvent
    data class ReviewTranscript(val value: String): AssistantHostEvent
    data class ReviewRoute(val route: ReviewRouteUi): AssistantHostEvent
    data class ConversationSelected(val id: String): AssistantHostEvent
    /**
     * turnId is nullable, so a selection may arrive with no turn.
     */
    data class TimelineSelected(val turnId: String?): AssistantHostEvent
    data class HistoryQuery(val value: String): AssistantHostEvent
    data class DialogText(val value: String): AssistantHostEvent
    data class DialogChoice(val id: String): AssistantHostEvent
    data class FollowUp(val enabled: Boolean): AssistantHostEvent
    data class SpeakAnswers(val enabled: Boolean): AssistantHostEvent
}
