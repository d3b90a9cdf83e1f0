/*
 * Pairs each history error kind with a Swedish title and message. UNKNOWN gives a generic message
 * that asks the user to try again later.
 */
package tech.selrarel.sbassist.presentation.history

enum class HistoryErrorUi(val title: String, val message: String) {
    OFFLINE("Historiken är offline", "Kontrollera anslutningen och försök igen."),
    /**
     * AUTHENTICATION asks the user to pair the phone again instead of retrying.
     */
    AUTHENTICATION("Parkoppla telefonen igen", "Åtkomsten till historiken behöver förnyas."),
    SERVER("Historiken kunde inte hämtas", "Second Brain svarade inte som väntat."),
    UNKNOWN("Historiken kunde inte visas", "Försök igen om en stund."),
}
