/*
 * Speech model display values with labels, and an UNKNOWN fallback entry.
 */
package tech.selrarel.sbassist.presentation.metadata

enum class SpeechModelUi(val label: String) {
    KBLAB_BASE("KBLab Base"),
    KBLAB_SMALL("KBLab Small"),
    UNKNOWN("Okänd talmodell"),
}
