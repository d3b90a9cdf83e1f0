/*
 * Names the buttons a turn state can offer; AssistantUiState.actions lists those currently
 * available.
 */
package tech.selrarel.sbassist.presentation

enum class AssistantUiAction {
    START_LISTENING,
    STOP_LISTENING,
    CANCEL,
    COMMIT,
    RETRY,
    DISCARD,
    OPEN_PAIRING,
    APPROVE_DEVICE_ACTION,
    REJECT_DEVICE_ACTION,
    BARGE_IN,
    NEW_CONVERSATION,
}
