/*
 * Lists the runtime health states, each paired with a Swedish display label.
 */
package tech.selrarel.sbassist.presentation.tools

enum class RuntimeHealthUi(val label: String) {
    HEALTHY("Runtime frisk"),
    UNAVAILABLE("Runtime otillgänglig"),
    UNKNOWN("Runtime ej verifierad"),
}
