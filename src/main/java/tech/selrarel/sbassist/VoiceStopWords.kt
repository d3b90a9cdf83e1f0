/*
 * Reports whether an utterance exactly matches a fixed stop phrase after lowercasing, turning
 * punctuation runs into single spaces and trimming, so "Tack, det var allt!" matches.
 */
package tech.selrarel.sbassist

internal fun isVoiceStopWord(text: String): Boolean {
    val normalized = text.lowercase()
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
    return normalized in setOf(
        "avsluta",
        "stopp",
        "stop",
        "tack",
        "nej tack",
        "hej då",
        "det var allt",
        "avbryt",
        "klar",
        "klart",
        "tack det var allt",
    )
}
