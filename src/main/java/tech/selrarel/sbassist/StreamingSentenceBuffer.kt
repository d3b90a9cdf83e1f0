/*
 * Turns a stream of growing recognizer snapshots into finished sentences. offer compares each
 * snapshot with the previous one and appends only the new suffix to the pending text. It then cuts
 * off every sentence that ends in a period, exclamation mark or question mark followed by
 * whitespace. A sentence is emitted only once the whitespace after its punctuation arrives, and
 * finish drains the rest, including an unterminated fragment.
 */
package tech.selrarel.sbassist

/**
 * Converts accumulated recognizer snapshots into complete sentences.
 * Repeated snapshots produce no new sentences.
 */
internal class StreamingSentenceBuffer {
    private var previousSnapshot = ""
    private val pending = StringBuilder()

    @Synchronized
    fun offer(snapshot: String): SentenceUpdate {
        if (snapshot == previousSnapshot) return SentenceUpdate(false, emptyList())

        // A snapshot equal to the previous one without its trailing whitespace
        // adds no text.
        if (snapshot.length < previousSnapshot.length &&
            snapshot == previousSnapshot.trimEnd()
        ) {
            previousSnapshot = snapshot
            return SentenceUpdate(false, emptyList())
        }

        // A snapshot that does not extend the previous one, such as "Hi there" after "Hello",
        // discards pending text and starts over from the whole new snapshot.
        val reset = !snapshot.startsWith(previousSnapshot)
        if (reset) {
            pending.setLength(0)
            previousSnapshot = ""
        }
        pending.append(snapshot.substring(previousSnapshot.length))
        previousSnapshot = snapshot
        return SentenceUpdate(reset, extractCompleted())
    }

    /** Flushes the trailing fragment. */
    @Synchronized
    fun finish(): List<String> {
        val completed = extractCompleted().toMutableList()
        pending.toString().trim().takeIf { it.isNotEmpty() }?.let(completed::add)
        pending.setLength(0)
        return completed
    }

    private fun extractCompleted(): List<String> {
        val completed = mutableListOf<String>()
        while (true) {
            val sentence = COMPLETED.find(pending) ?: return completed
            sentence.groupValues[1].trim().takeIf { it.isNotEmpty() }?.let(completed::add)
            // Deleting through the matched whitespace keeps the anchored regex at the start of the
            // remaining text.
            pending.delete(0, sentence.range.last + 1)
        }
    }

    private companion object {
        /**
         * Lazily matches up to the first terminator followed by whitespace: "Hi. How? ok" yields
         * "Hi." then "How?" and leaves "ok" pending.
         */
        private val COMPLETED = Regex("^([\\s\\S]*?[.!?])\\s+")
    }
}
