/*
 * Enumerates the outcomes AssistantBackPolicy.decide can choose when back is pressed.
 */
package tech.selrarel.sbassist.presentation

enum class AssistantBackAction {
    DISMISS_DIALOG,
    CLOSE_SURFACE,
    CLOSE_TIMELINE,
    CLOSE_CONVERSATION,
    REJECT_DEVICE_ACTION,
    KEEP_SAVING,
    CANCEL_TURN,
    SHOW_ASSISTANT,
    FINISH,
}
