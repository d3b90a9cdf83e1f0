/*
 * Maps the current host and workflow state to exactly one back action by checking conditions in a
 * fixed priority: open dialog, a surface other than APP, timeline, conversation, then workflow
 * state, then destination. FINISH is returned only when none of these apply.
 */
package tech.selrarel.sbassist.presentation

import tech.selrarel.sbassist.domain.assistant.AssistantState

object AssistantBackPolicy {
    fun decide(
        dialogOpen: Boolean,
        surface: AssistantSurface,
        timelineOpen: Boolean,
        conversationOpen: Boolean,
        workflow: AssistantState,
        destination: AssistantDestination,
    ): AssistantBackAction = when {
        dialogOpen -> AssistantBackAction.DISMISS_DIALOG
        surface != AssistantSurface.APP -> AssistantBackAction.CLOSE_SURFACE
        timelineOpen -> AssistantBackAction.CLOSE_TIMELINE
        conversationOpen -> AssistantBackAction.CLOSE_CONVERSATION
        workflow is AssistantState.ConfirmingDeviceAction -> AssistantBackAction.REJECT_DEVICE_ACTION
        workflow is AssistantState.CommittingCapture -> AssistantBackAction.KEEP_SAVING
        // Idle and Completed count as settled, so back from them falls through to the destination
        // check; every other workflow state cancels the turn.
        workflow !is AssistantState.Idle && workflow !is AssistantState.Completed -> AssistantBackAction.CANCEL_TURN
        destination != AssistantDestination.ASSISTANT -> AssistantBackAction.SHOW_ASSISTANT
        else -> AssistantBackAction.FINISH
    }
}
