/*
 * Sends or recovers a pending turn within a generation and reports through emit. Pending state is
 * discarded by an operation id, which may be null. Device confirmation answers are reported by
 * action id.
 */
package tech.selrarel.sbassist.ports

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PendingTurn

interface ChatPort {
    fun send(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit)
    fun recover(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit)
    fun discardPending(operationId: OperationId?)
    fun reportDeviceConfirmation(actionId: String, approved: Boolean)
    fun cancel(generation: Long)
}
