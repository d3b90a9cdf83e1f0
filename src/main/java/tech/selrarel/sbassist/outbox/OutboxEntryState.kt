/*
 * Two states for an outbox entry: still pending delivery, or blocked.
 */
package tech.selrarel.sbassist.outbox

enum class OutboxEntryState {
    PENDING,
    BLOCKED,
}
