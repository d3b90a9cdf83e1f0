/*
 * Operational access states, each paired with its Swedish display label.
 */
package tech.selrarel.sbassist.presentation.tools

enum class OperationalAccessUi(val label: String) {
    AVAILABLE("Åtkomst tillgänglig"),
    DENIED("Åtkomst nekad"),
    UNKNOWN("Åtkomst ej verifierad"),
}
