/*
 * Plan tiers for a provider account, each with its display label, and UNKNOWN as the fallback
 * entry.
 */
package tech.selrarel.sbassist.presentation.metadata

enum class ProviderPlanUi(val label: String) {
    FREE("Free"),
    GO("Go"),
    PLUS("Plus"),
    PRO("Pro"),
    PRO_LITE("Pro Lite"),
    MAX("Max"),
    INDIVIDUAL("Individual"),
    TEAM("Team"),
    BUSINESS("Business"),
    ENTERPRISE("Enterprise"),
    EDUCATION("Education"),
    API("API"),
    UNKNOWN("Okänd plan"),
}
