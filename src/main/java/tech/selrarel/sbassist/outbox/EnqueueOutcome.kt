/*
 * Reports whether enqueue wrote a new row or found the same draft already stored.
 */
package tech.selrarel.sbassist.outbox

enum class EnqueueOutcome {
    INSERTED,
    EXISTING,
}
