/*
 * Thrown by enqueue when an operation id is already stored with different draft content.
 */
package tech.selrarel.sbassist.outbox

class OutboxConflictException : IllegalStateException(
    "Operations-id:t används redan för ett annat lokalt innehåll.",
)
