/*
 * Model catalog freshness states, each paired with its Swedish display label.
 */
package tech.selrarel.sbassist.presentation.tools

enum class CatalogFreshnessUi(val label: String) {
    FRESH("Modeller aktuella"),
    STALE("Modeller inaktuella"),
    UNKNOWN("Modellstatus okänd"),
}
