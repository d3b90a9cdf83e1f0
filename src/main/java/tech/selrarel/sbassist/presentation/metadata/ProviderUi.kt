/*
 * Provider display values that toProviderUi maps to one-to-one from the domain ProviderId.
 */
package tech.selrarel.sbassist.presentation.metadata

enum class ProviderUi(val label: String) {
    CLAUDE("Claude"),
    CODEX("Codex"),
    COPILOT("Copilot"),
    OPENCODE("OpenCode"),
    UNKNOWN("Okänd leverantör"),
}
