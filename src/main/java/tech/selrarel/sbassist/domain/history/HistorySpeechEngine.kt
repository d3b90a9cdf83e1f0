/*
 * Speech engine enum: three named engines plus an UNKNOWN value.
 */
package tech.selrarel.sbassist.domain.history

enum class HistorySpeechEngine { LOCAL_WHISPER, SECOND_BRAIN, ANDROID, UNKNOWN }
