package tech.selrarel.sbassist.domain.history

/** Neutral device capabilities that are structurally incapable of carrying OEM or app package identifiers. */
enum class HistoryDeviceAction { CALENDAR_ADD, CALENDAR_LIST, ALARM_SET, TIMER_SET, CALL, SMS_SEND, SMS_READ, PLAY_MUSIC, NAVIGATE, OPEN_APP, UNKNOWN }
