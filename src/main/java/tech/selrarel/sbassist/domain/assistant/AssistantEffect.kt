/*
 * Defines the closed set of side-effect requests in the assistant domain as immutable values, most
 * tagged with a generation number plus the payload they need, such as a PendingTurn, SessionText
 * or confirmation action id. Because the interface is sealed, a when over these values can be
 * exhaustive, so adding a case forces each such when to handle it.
 */
package tech.selrarel.sbassist.domain.assistant

sealed interface AssistantEffect {
    data class SendInteractive(
        val generation: Long,
        val turn: PendingTurn,
    ) : AssistantEffect

    data class RecoverInteractive(
        val generation: Long,
        val turn: PendingTurn,
    ) : AssistantEffect {
        /**
         * Read from the wrapped turn on each access rather than stored, so it always matches
         * turn.operationId and is left out of equals and hashCode.
         */
        val operationId: OperationId get() = turn.operationId
    }

    data class StoreCapture(
        val generation: Long,
        val turn: PendingTurn,
    ) : AssistantEffect

    data class ScheduleOutbox(
        val operationId: OperationId,
    ) : AssistantEffect

    data class PrepareCapture(
        val generation: Long,
    ) : AssistantEffect

    data class RequestEndpoint(
        val generation: Long,
    ) : AssistantEffect

    data class FinalizeRecognition(
        val generation: Long,
    ) : AssistantEffect

    data class CancelGeneration(
        val generation: Long,
    ) : AssistantEffect

    data class StreamSpeech(
        val generation: Long,
        val snapshot: SessionText,
        val reset: Boolean,
    ) : AssistantEffect

    data class StartSpeech(
        val generation: Long,
        val text: SessionText,
        val purpose: SpeechPurpose = SpeechPurpose.ASSISTANT_REPLY,
    ) : AssistantEffect

    /**
     * As data objects with no fields, StopSpeech and EndSession carry no generation.
     */
    data object StopSpeech : AssistantEffect

    data class BeginCapture(
        val generation: Long,
    ) : AssistantEffect

    data class ShowDeviceConfirmation(
        val generation: Long,
        val actionId: String,
        val prompt: SessionText,
    ) : AssistantEffect

    data class ReportDeviceConfirmation(
        val actionId: String,
        val approved: Boolean,
    ) : AssistantEffect

    data object EndSession : AssistantEffect

    data class DiscardPending(
        val operationId: OperationId?,
    ) : AssistantEffect
}
