/*
 * Provider status freshness states, each paired with its Swedish display label.
 */
package tech.selrarel.sbassist.presentation.tools

enum class ProviderFreshnessUi(val label: String) {
    FRESH("Providerstatus aktuell"),
    STALE("Providerstatus inaktuell"),
    UNKNOWN("Providerstatus okänd"),
}
