/*
 * Speech-recognition engine choices with display labels, plus an UNKNOWN fallback entry.
 */
package tech.selrarel.sbassist.presentation.metadata

enum class SpeechEngineUi(val label: String) {
    LOCAL_WHISPER("Lokal Whisper"),
    SECOND_BRAIN("Second Brain STT"),
    ANDROID("Android taligenkänning"),
    UNKNOWN("Okänd talmotor"),
}
