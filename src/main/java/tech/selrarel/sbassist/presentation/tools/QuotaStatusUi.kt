/*
 * Quota states, each paired with its Swedish display label.
 */
package tech.selrarel.sbassist.presentation.tools

enum class QuotaStatusUi(val label: String) {
    AVAILABLE("Kvot tillgänglig"),
    EXHAUSTED("Gränsen är nådd"),
    UNKNOWN("Kvot ej verifierad"),
}
