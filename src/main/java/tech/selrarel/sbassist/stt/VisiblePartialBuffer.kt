package tech.selrarel.sbassist.stt

/**
 * Generation-scoped, bounded storage for already user-visible live text.
 *
 * Accepted text is trimmed and capped at [maxCodePoints] code points.
 */
internal class VisiblePartialBuffer(private val maxCodePoints: Int = 20_000) {
    /**
     * Until begin is called, only generation -1 matches.
     */
    private var generation = -1L
    private var text: String? = null

    init {
        require(maxCodePoints > 0)
    }

    @Synchronized
    fun begin(generation: Long) {
        this.generation = generation
        // Clearing here keeps a previous generation's text from being returned as a fallback.
        text = null
    }

    @Synchronized
    fun accept(generation: Long, untrusted: String): String? {
        // A stale generation returns null and leaves the stored text untouched.
        if (generation != this.generation) return null
        val clean = untrusted.trim()
        if (clean.isEmpty()) return null
        val codePointCount = clean.codePointCount(0, clean.length)
        // Cuts on code points so a surrogate pair is never split. With a cap of 3, "a😀bc" keeps
        // "a😀b".
        val endExclusive = clean.offsetByCodePoints(
            0,
            minOf(codePointCount, maxCodePoints),
        )
        return clean.substring(0, endExclusive).also { text = it }
    }

    /** Returns and clears the stored text of [generation]. */
    @Synchronized
    fun takeFallback(generation: Long): String? {
        if (generation != this.generation) return null
        val saved = text
        text = null
        return saved
    }

    @Synchronized
    fun clear(generation: Long) {
        if (generation == this.generation) text = null
    }
}
