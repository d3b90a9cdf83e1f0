package tech.selrarel.sbassist

/**
 * Result of one offer call; reset also means earlier pending text was dropped.
 */
internal data class SentenceUpdate(
    /** True when the new snapshot did not continue the previous one. */
    val reset: Boolean,
    /** Complete sentences extracted from the new text. */
    val sentences: List<String>,
)
