/*
 * Keeps the screen on only while the assistant shows one of the statuses in ACTIVE. Any status
 * outside that set lets the screen turn off normally.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.presentation.AssistantUiStatus

object KeepAwakePolicy {
    private val ACTIVE = setOf(
        AssistantUiStatus.PREPARING,
        AssistantUiStatus.LISTENING,
        AssistantUiStatus.RECOGNIZING,
        AssistantUiStatus.REVIEW,
        AssistantUiStatus.SENDING,
        AssistantUiStatus.DEVICE_CONFIRMATION,
        AssistantUiStatus.SPEAKING,
    )
    fun shouldKeepScreenOn(status: AssistantUiStatus): Boolean = status in ACTIVE
}
