/*
 * Maps each kind of phone action to a Swedish past-tense label for display, with UNKNOWN as a
 * generic fallback.
 */
package tech.selrarel.sbassist.presentation.history

enum class DeviceActionKindUi(val label: String) {
    CALENDAR_ADD("Lade till i kalendern"),
    CALENDAR_LIST("Läste kalendern"),
    ALARM_SET("Ställde alarm"),
    TIMER_SET("Startade timer"),
    /**
     * The CALL and SMS_SEND labels say the action was prepared, not carried out.
     */
    CALL("Förberedde samtal"),
    SMS_SEND("Förberedde sms"),
    SMS_READ("Läste sms"),
    PLAY_MUSIC("Startade musik"),
    NAVIGATE("Startade navigering"),
    OPEN_APP("Öppnade app"),
    UNKNOWN("Telefonåtgärd"),
}
