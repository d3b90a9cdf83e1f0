/*
 * Persistence contract for outbox entries: enqueue drafts, read pending entries and ids, record
 * retries or blocks with an error code, and delete entries; callers must close it.
 */
package tech.selrarel.sbassist.outbox

import java.io.Closeable
import tech.selrarel.sbassist.domain.assistant.OperationId

interface OutboxStore : Closeable {
    fun enqueue(draft: CaptureDraft): EnqueueOutcome

    fun pending(operationId: OperationId): OutboxEntry?

    fun pendingOperationIds(): List<OperationId>

    fun markRetry(
        operationId: OperationId,
        errorCode: String,
    )

    fun markBlocked(
        operationId: OperationId,
        errorCode: String,
    )

    fun delete(operationId: OperationId)
}
