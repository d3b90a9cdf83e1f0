/*
 * Tracks one recognition turn, tagged with a generation number, and maps recognizer callbacks to
 * outcomes. Partial results only remember the latest non-blank text, and only when dictation is
 * accepted. A final result or a no-final signal ends the turn. After that, every call returns
 * Ignore, as do calls that carry a different generation.
 */
package tech.selrarel.sbassist

/** First final result is terminal; later callbacks are ignored. */
internal class RecognitionTurn(
    val generation: Int,
    private val acceptsDictation: Boolean,
) {
    private var complete = false
    private var candidate = ""

    fun isCurrent(currentGeneration: Int): Boolean = generation == currentGeneration

    fun onPartial(currentGeneration: Int, text: String): RecognitionOutcome {
        if (!isCurrent(currentGeneration) || complete) return RecognitionOutcome.Ignore
        val clean = text.trim()
        if (acceptsDictation && clean.isNotEmpty()) candidate = clean
        return RecognitionOutcome.Pending
    }

    fun onFinal(currentGeneration: Int, text: String): RecognitionOutcome {
        if (!isCurrent(currentGeneration) || complete) return RecognitionOutcome.Ignore
        complete = true
        val clean = text.trim()
        return if (clean.isEmpty()) RecognitionOutcome.NoSpeech
        else RecognitionOutcome.Deliver(clean)
    }

    fun onNoFinalResult(currentGeneration: Int): RecognitionOutcome {
        if (!isCurrent(currentGeneration) || complete) return RecognitionOutcome.Ignore
        complete = true
        // With no final text, the last non-blank partial stands in: a partial "hello" followed by
        // a timeout delivers "hello".
        return if (acceptsDictation && candidate.isNotEmpty()) {
            RecognitionOutcome.Deliver(candidate)
        } else {
            RecognitionOutcome.NoSpeech
        }
    }
}
