/*
 * Six statuses a timeline step can carry, STARTED through UNSUPPORTED.
 */
package tech.selrarel.sbassist.domain.history

enum class HistoryTimelineStatus { STARTED, COMPLETED, FAILED, DENIED, CANCELLED, UNSUPPORTED }
