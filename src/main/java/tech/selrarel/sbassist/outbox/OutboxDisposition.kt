/*
 * Defines four disposition values: delivered, retry, authentication required and terminal.
 */
package tech.selrarel.sbassist.outbox

enum class OutboxDisposition { DELIVERED, RETRY, AUTH_REQUIRED, TERMINAL }
