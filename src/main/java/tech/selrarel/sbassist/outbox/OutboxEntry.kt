/*
 * Queued capture draft with its delivery state, attempts and last error.
 */
package tech.selrarel.sbassist.outbox

data class OutboxEntry(
    val draft: CaptureDraft,
    val state: OutboxEntryState,
    val attemptCount: Int,
    val lastErrorCode: String?,
)
