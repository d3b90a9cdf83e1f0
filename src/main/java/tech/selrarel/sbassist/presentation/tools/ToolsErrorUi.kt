/*
 * Lists the failure kinds the tools view can show, each carrying a Swedish title and message as a
 * fixed pair, so a caller picks one constant rather than composing text.
 */
package tech.selrarel.sbassist.presentation.tools

enum class ToolsErrorUi(val title: String, val message: String) {
    OFFLINE(
        title = "Verktygsstatus kunde inte hämtas",
        message = "Kontrollera anslutningen och försök igen.",
    ),
    AUTHENTICATION(
        title = "Parkoppla telefonen igen",
        message = "Åtkomsten till verktygsstatus behöver förnyas.",
    ),
    SERVER(
        title = "Second Brain svarade inte",
        message = "Senast verifierad status visas när den finns.",
    ),
    UNKNOWN(
        title = "Verktygsstatus kunde inte visas",
        message = "Försök igen om en stund.",
    ),
}
