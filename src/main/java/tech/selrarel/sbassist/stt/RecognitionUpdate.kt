package tech.selrarel.sbassist.stt

/**
 * One recognizer transition, scoped to a request [generation].
 */
internal sealed interface RecognitionUpdate {
    /**
     * Updates whose generation differs from the active request are discarded, as
     * StreamingRecognizer does.
     */
    val generation: Long

    data class Reset(
        override val generation: Long,
    ) : RecognitionUpdate

    /**
     * Display-only transcript. [coversFromStart] tells whether the recognized
     * audio began at the start of the active request.
     */
    class Preview(
        override val generation: Long,
        val text: String,
        val atMs: Long,
        val coversFromStart: Boolean,
    ) : RecognitionUpdate {
        /**
         * Only the text length is printed, so logging an update never exposes the transcript.
         */
        override fun toString(): String =
            "Preview(generation=$generation, text=<redacted:${text.length}>, " +
                "atMs=$atMs, coversFromStart=$coversFromStart)"
    }

    class Final(
        override val generation: Long,
        val text: String,
        val atMs: Long,
    ) : RecognitionUpdate {
        override fun toString(): String =
            "Final(generation=$generation, text=<redacted:${text.length}>, atMs=$atMs)"
    }
}
