/*
 * Names each phase the assistant screen can show, from idle through review and sending to
 * completion or failure.
 */
package tech.selrarel.sbassist.presentation

enum class AssistantUiStatus {
    IDLE,
    PREPARING,
    LISTENING,
    RECOGNIZING,
    ENDING,
    REVIEW,
    SAVING,
    QUEUED,
    SENDING,
    DEVICE_CONFIRMATION,
    SPEAKING,
    COMPLETED,
    FAILED,
    PAIRING_REQUIRED,
}
