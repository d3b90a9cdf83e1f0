/*
 * Four-level effort scale; a turn's effort field may be null.
 */
package tech.selrarel.sbassist.domain.history

enum class HistoryEffort { LOW, MEDIUM, HIGH, MAX }
