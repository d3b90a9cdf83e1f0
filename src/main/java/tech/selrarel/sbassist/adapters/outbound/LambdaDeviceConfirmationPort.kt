/*
 * Adapts one function to DeviceConfirmationPort, passing generation, action id, prompt and emit
 * callback through unchanged, so the caller supplies confirmation behavior without implementing
 * the interface.
 */
package tech.selrarel.sbassist.adapters.outbound

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.ports.DeviceConfirmationPort

class LambdaDeviceConfirmationPort(
    private val show: (Long, String, SessionText, (AssistantEvent) -> Unit) -> Unit,
) : DeviceConfirmationPort {
    override fun show(
        generation: Long,
        actionId: String,
        prompt: SessionText,
        emit: (AssistantEvent) -> Unit,
    ) = show.invoke(generation, actionId, prompt, emit)
}
