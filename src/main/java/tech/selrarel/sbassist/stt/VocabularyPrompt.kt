package tech.selrarel.sbassist.stt

import tech.selrarel.sbassist.domain.mode.InteractionMode

/**
 * Personal vocabulary for the dictation prompt: terms are stored one per line and handed to the
 * decoder as a comma-separated hint.
 */
internal object VocabularyPrompt {
    /** Trims each term, drops blank ones and keeps the first of any repeats. */
    fun sanitize(terms: List<String>): List<String> =
        terms.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /** The mode does not change the hint; no vocabulary gives an empty prompt. */
    fun build(vocabulary: List<String>, mode: InteractionMode): String =
        sanitize(vocabulary).joinToString(", ")
}
