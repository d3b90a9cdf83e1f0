/*
 * Lists turn statuses, each paired with a fixed Swedish display label.
 */
package tech.selrarel.sbassist.presentation.history

enum class TurnStatusUi(val label: String) {
    RUNNING("Pågår"),
    COMPLETED("Klar"),
    FAILED("Misslyckad"),
    CANCELLED("Avbruten"),
    QUEUED("Köad"),
    UNKNOWN("Status okänd"),
}
