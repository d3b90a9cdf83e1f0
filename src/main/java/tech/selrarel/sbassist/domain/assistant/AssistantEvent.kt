/*
 * Defines the closed set of inputs an assistant session can receive, split into unscoped commands
 * and Scoped events that carry a generation number. Any Scoped event can be checked against a
 * current generation through that shared number, whereas commands such as Start, Cancel, Retry or
 * BargeIn carry none. Events with free text take a raw String and wrap it with SessionText.of at
 * construction. Those text-bearing events are plain classes with a hand-written toString, so they
 * compare by identity, while the data classes compare by their fields.
 */
package tech.selrarel.sbassist.domain.assistant

import tech.selrarel.sbassist.domain.context.MobileTurnContext
import tech.selrarel.sbassist.domain.mode.InteractionMode

/**
 * Because the interface and its Scoped sub-interface are sealed, a Kotlin `when` over an
 * AssistantEvent can list every case and omit an else branch.
 */
sealed interface AssistantEvent {
    sealed interface Scoped : AssistantEvent {
        /**
         * Every Scoped event must supply this number in its constructor; Scoped itself gives no
         * default.
         */
        val generation: Long
    }

    data object Start : AssistantEvent

    data object NewConversation : AssistantEvent

    /**
     * The constructor keeps context as passed but converts text once, so the stored property is a
     * SessionText rather than the original String.
     */
    class SharedReview(text: String, val context: MobileTurnContext) : AssistantEvent {
        override fun toString(): String = "SharedReview(text=$text, context=$context)"

        val text: SessionText = SessionText.of(text)
    }

    data object DiscardPending : AssistantEvent

    data class ModeSelected(val mode: InteractionMode) : AssistantEvent

    /**
     * As a plain class, two ResumePending events holding the same PendingTurn are still unequal
     * unless they are the same instance.
     */
    class ResumePending(val turn: PendingTurn) : AssistantEvent {
        override fun toString(): String = "ResumePending(turn=$turn)"
    }

    data class Prepared(override val generation: Long) : Scoped

    data class RecognitionSourceSelected(
        override val generation: Long,
        val source: RecognitionSource,
    ) : Scoped

    data class PairingRequired(override val generation: Long) : Scoped

    /**
     * Context may be null here, unlike SharedReview, which requires a MobileTurnContext.
     */
    data class ContextSelected(
        override val generation: Long,
        val context: MobileTurnContext?,
    ) : Scoped

    data class Commit(override val generation: Long, val operationId: OperationId) : Scoped

    class PartialTranscript(override val generation: Long, text: String) : Scoped {
        override fun toString(): String = "PartialTranscript(generation=$generation, text=$text)"

        val text: SessionText = SessionText.of(text)
    }

    class FinalTranscript(override val generation: Long, text: String) : Scoped {
        override fun toString(): String = "FinalTranscript(generation=$generation, text=$text)"

        val text: SessionText = SessionText.of(text)
    }

    class ReviewEdited(override val generation: Long, text: String) : Scoped {
        override fun toString(): String = "ReviewEdited(generation=$generation, text=$text)"

        val text: SessionText = SessionText.of(text)
    }

    data class ReviewRouteSelected(
        override val generation: Long,
        val mode: InteractionMode,
    ) : Scoped

    data object StopListening : AssistantEvent

    data class ServerAccepted(override val generation: Long) : Scoped

    data class ActivityObserved(
        override val generation: Long,
        val activity: AgentActivity,
    ) : Scoped

    class DeviceConfirmationRequested(
        override val generation: Long,
        val actionId: String,
        prompt: String,
    ) : Scoped {
        override fun toString(): String =
            "DeviceConfirmationRequested(generation=$generation, actionId=$actionId, prompt=$prompt)"

        val prompt: SessionText = SessionText.of(prompt)
    }

    data class DeviceConfirmationResolved(
        override val generation: Long,
        val actionId: String,
        val approved: Boolean,
    ) : Scoped

    /**
     * Speak defaults to false and reset has no default, so each delta must state whether it
     * resets.
     */
    class ReplyDelta(
        override val generation: Long,
        text: String,
        val reset: Boolean,
        val speak: Boolean = false,
    ) : Scoped {
        override fun toString(): String =
            "ReplyDelta(generation=$generation, text=$text, reset=$reset, speak=$speak)"

        val text: SessionText = SessionText.of(text)
    }

    /**
     * Unlike ReplyDelta, speak has no default here and must be given explicitly.
     */
    class ReplyCompleted(
        override val generation: Long,
        reply: String,
        val speak: Boolean,
    ) : Scoped {
        override fun toString(): String =
            "ReplyCompleted(generation=$generation, reply=$reply, speak=$speak)"

        val reply: SessionText = SessionText.of(reply)
    }

    /**
     * Since this is a data class with defaults, SpeechCompleted(3) equals SpeechCompleted(3,
     * false, SpeechPurpose.ASSISTANT_REPLY).
     */
    data class SpeechCompleted(
        override val generation: Long,
        val followUp: Boolean = false,
        val purpose: SpeechPurpose = SpeechPurpose.ASSISTANT_REPLY,
    ) : Scoped

    data class CaptureStored(
        override val generation: Long,
        val operationId: OperationId,
    ) : Scoped

    /**
     * Category falls back to FailureCategory.UNKNOWN when a caller gives only generation, code and
     * recoverable.
     */
    data class Failure(
        override val generation: Long,
        val code: String,
        val recoverable: Boolean,
        val category: FailureCategory = FailureCategory.UNKNOWN,
    ) : Scoped

    data class NetworkLost(override val generation: Long) : Scoped

    data object Retry : AssistantEvent

    data object Cancel : AssistantEvent

    data object BargeIn : AssistantEvent

    data class EndpointReached(override val generation: Long) : Scoped
}
