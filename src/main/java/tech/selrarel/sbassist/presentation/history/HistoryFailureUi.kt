/*
 * Lists the failure categories that history screens can show, each with a fixed Swedish label for
 * display; HistoryFailure.toUi maps onto it one-to-one.
 */
package tech.selrarel.sbassist.presentation.history

enum class HistoryFailureUi(val label: String) {
    AUTHENTICATION("Inloggning krävs"),
    ENTITLEMENT("Leverantören saknar åtkomst"),
    QUOTA("Leverantörens gräns är nådd"),
    NETWORK("Anslutningen bröts"),
    TIMEOUT("Svaret tog för lång tid"),
    SERVER("Second Brain kunde inte slutföra turen"),
    DEVICE("Telefonåtgärden misslyckades"),
    UNKNOWN("Något gick fel")
}
