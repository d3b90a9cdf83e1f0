/*
 * Coarse age buckets for history entries, each with its display label.
 */
package tech.selrarel.sbassist.presentation.metadata

enum class HistoryAgeUi(val label: String) {
    NOW("Nu"),
    TODAY("Idag"),
    RECENT("Nyligen"),
    OLDER("Tidigare"),
}
