/*
 * Stores a pending turn for a generation, reporting through the emit callback. Its schedule method
 * takes only an operation id.
 */
package tech.selrarel.sbassist.ports

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PendingTurn

interface PendingTurnPort {
    fun store(
        generation: Long,
        turn: PendingTurn,
        emit: (AssistantEvent) -> Unit,
    )

    fun schedule(operationId: OperationId)
}
