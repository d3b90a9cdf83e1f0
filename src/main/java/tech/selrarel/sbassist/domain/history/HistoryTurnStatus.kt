/*
 * Five states a turn can be in, read from SafeHistoryTurn.status.
 */
package tech.selrarel.sbassist.domain.history

enum class HistoryTurnStatus { RUNNING, COMPLETED, FAILED, CANCELLED, QUEUED }
