/*
 * Shows a prompt for the given action id within a generation and reports its outcome through the
 * emit callback.
 */
package tech.selrarel.sbassist.ports

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.SessionText

interface DeviceConfirmationPort {
    fun show(
        generation: Long,
        actionId: String,
        prompt: SessionText,
        emit: (AssistantEvent) -> Unit,
    )
}
