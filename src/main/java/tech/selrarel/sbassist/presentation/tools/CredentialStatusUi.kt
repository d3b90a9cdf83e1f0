/*
 * Credential presence states, each paired with its Swedish display label.
 */
package tech.selrarel.sbassist.presentation.tools

enum class CredentialStatusUi(val label: String) {
    MISSING("Credentials saknas"),
    FOUND("Credentials hittade"),
    UNKNOWN("Credentials ej verifierade"),
}
