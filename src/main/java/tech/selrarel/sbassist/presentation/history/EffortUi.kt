/*
 * Lists four effort levels, each with a Swedish display label.
 */
package tech.selrarel.sbassist.presentation.history

enum class EffortUi(val label: String) {
    LOW("Låg"),
    MEDIUM("Medel"),
    HIGH("Hög"),
    MAX("Max"),
}
