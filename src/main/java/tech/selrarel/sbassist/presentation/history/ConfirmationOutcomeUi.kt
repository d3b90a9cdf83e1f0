/*
 * Maps each confirmation outcome to a Swedish display label; NOT_REQUIRED has a null label.
 */
package tech.selrarel.sbassist.presentation.history

enum class ConfirmationOutcomeUi(val label: String?) {
    NOT_REQUIRED(null),
    APPROVED("Godkänd lokalt"),
    DENIED("Nekad lokalt"),
    UNKNOWN("Bekräftelse okänd"),
}
