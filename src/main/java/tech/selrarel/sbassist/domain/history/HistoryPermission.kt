/*
 * Four permission states, keeping NOT_REQUIRED distinct from GRANTED and DENIED.
 */
package tech.selrarel.sbassist.domain.history

enum class HistoryPermission { NOT_REQUIRED, GRANTED, DENIED, UNKNOWN }
