/*
 * Overall availability states with Swedish labels; two texts are shared with the authentication
 * and quota enums.
 */
package tech.selrarel.sbassist.presentation.tools

enum class AvailabilityUi(val label: String) {
    AVAILABLE("Tillgängligt"),
    UNAVAILABLE("Inte tillgängligt"),
    AUTH_REQUIRED("Inloggning krävs"),
    QUOTA_EXHAUSTED("Gränsen är nådd"),
    DEGRADED("Begränsad"),
    UNKNOWN("Status okänd"),
}
