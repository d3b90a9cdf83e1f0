/*
 * Lists timeline event statuses, each paired with a fixed Swedish display label.
 */
package tech.selrarel.sbassist.presentation.history

enum class TimelineStatusUi(val label: String) {
    STARTED("Startad"),
    COMPLETED("Klar"),
    FAILED("Misslyckad"),
    DENIED("Nekad"),
    CANCELLED("Avbruten"),
    UNSUPPORTED("Stöds inte"),
}
