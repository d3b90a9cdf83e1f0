/*
 * Models an assistant turn as a closed set of immutable state variants, each a data class, so
 * `when` over AssistantState can cover every case. Every variant exposes a generation and the
 * selected mode, and the variants differ only in the turn data they hold, such as partial text,
 * pending turns, replies and activities. ConfirmingDeviceAction wraps a Sending state and forwards
 * both shared properties from it. Callers get the starting value from initial().
 */
package tech.selrarel.sbassist.domain.assistant

import tech.selrarel.sbassist.domain.context.MobileTurnContext
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.domain.mode.InteractionRoute

/**
 * The assistant-level state.
 *
 * Every state carries its [generation] and the [selectedMode] in effect.
 */
sealed interface AssistantState {
    val generation: Long
    val selectedMode: InteractionMode

    data class Idle(
        override val generation: Long,
        override val selectedMode: InteractionMode,
    ) : AssistantState

    data class Preparing(
        override val generation: Long,
        override val selectedMode: InteractionMode,
    ) : AssistantState

    /**
     * The partial text defaults to SessionText.EMPTY, so a new Listening state needs only a
     * generation and a mode.
     */
    data class Listening(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val partial: SessionText = SessionText.EMPTY,
    ) : AssistantState

    data class CommittingCapture(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val turn: PendingTurn,
    ) : AssistantState

    /**
     * Without arguments, lastPartial starts empty and source starts as
     * RecognitionSource.SELECTING.
     */
    data class Recognizing(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val lastPartial: SessionText = SessionText.EMPTY,
        val source: RecognitionSource = RecognitionSource.SELECTING,
    ) : AssistantState

    /**
     * The context is nullable and defaults to null. voiceStage defaults to MANUAL and the
     * confirmation partial starts empty.
     */
    data class Review(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val transcript: SessionText,
        val route: InteractionRoute,
        val context: MobileTurnContext? = null,
        val voiceStage: VoiceReviewStage = VoiceReviewStage.MANUAL,
        val confirmationPartial: SessionText = SessionText.EMPTY,
    ) : AssistantState

    data class Queued(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val turn: PendingTurn,
    ) : AssistantState

    /**
     * A new Sending state has an empty reply, no activities, and both serverAccepted and
     * speechStreaming set to false.
     */
    data class Sending(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val turn: PendingTurn,
        val reply: SessionText = SessionText.EMPTY,
        val serverAccepted: Boolean = false,
        val speechStreaming: Boolean = false,
        val activities: List<AgentActivity> = emptyList(),
    ) : AssistantState

    /**
     * This variant stores no generation or mode of its own, so copy(sending = ...) also changes
     * both of them.
     */
    data class ConfirmingDeviceAction(
        val sending: AssistantState.Sending,
        val actionId: String,
        val prompt: SessionText,
    ) : AssistantState {
        /**
         * Both getters read through to sending on each access, so they cannot drift from the
         * wrapped state.
         */
        override val generation: Long get() = sending.generation
        override val selectedMode: InteractionMode get() = sending.selectedMode
    }

    data class Speaking(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val turn: PendingTurn,
        val reply: SessionText,
        val activities: List<AgentActivity> = emptyList(),
    ) : AssistantState

    data class Ending(
        override val generation: Long,
        override val selectedMode: InteractionMode,
    ) : AssistantState

    /**
     * The turn may be null. The reply and activities default to empty.
     */
    data class Completed(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val turn: PendingTurn?,
        val reply: SessionText = SessionText.EMPTY,
        val activities: List<AgentActivity> = emptyList(),
    ) : AssistantState

    /**
     * pendingTurn is nullable, and serverAccepted defaults to false unless the caller passes true.
     */
    data class Failed(
        override val generation: Long,
        override val selectedMode: InteractionMode,
        val code: String,
        val category: FailureCategory,
        val recoverable: Boolean,
        val pendingTurn: PendingTurn?,
        val serverAccepted: Boolean = false,
    ) : AssistantState

    companion object {
        /**
         * The start is Idle at generation 0. The mode is AUTO unless the caller supplies one.
         */
        fun initial(selectedMode: InteractionMode = InteractionMode.AUTO): AssistantState =
            Idle(generation = 0L, selectedMode = selectedMode)
    }
}
