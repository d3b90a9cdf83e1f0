/*
 * Authentication states for display, each carrying the Swedish label text shown for it.
 */
package tech.selrarel.sbassist.presentation.tools

enum class AuthenticationStatusUi(val label: String) {
    VERIFIED("Inloggning verifierad"),
    REQUIRED("Inloggning krävs"),
    EXPIRED("Inloggning utgången"),
    DENIED("Inloggning nekad"),
    UNKNOWN("Inloggning ej verifierad"),
}
