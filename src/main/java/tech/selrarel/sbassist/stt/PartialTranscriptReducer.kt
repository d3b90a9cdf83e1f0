/*
 * Folds recognition updates into a draft. A Reset with a newer generation starts a fresh draft.
 * Updates from another generation, or any update after a final, are dropped. Previews are trimmed
 * and throttled, then either replace the partial text or merge into it. A Final commits its
 * trimmed text as both partial and final.
 */
package tech.selrarel.sbassist.stt

/** Applies an update with a generation guard; previews are throttled and ignored once committed. */
internal fun reducePartial(
    state: RecognitionDraft,
    update: RecognitionUpdate,
    minIntervalMs: Long = 0,
): RecognitionDraft =
    when {
        update is RecognitionUpdate.Reset ->
            if (update.generation > state.generation) RecognitionDraft.start(update.generation) else state
        // A stale generation or an already committed draft returns the state unchanged, so a late
        // result cannot overwrite the final.
        update.generation != state.generation || state.committed -> state
        else -> when (update) {
            is RecognitionUpdate.Preview -> {
                val text = update.text.trim()
                val lastAt = state.lastPreviewAtMs
                when {
                    text.isEmpty() || update.atMs < 0 -> state
                    // With minIntervalMs 500 and the last preview at 1000, a preview at 1400 is
                    // dropped and one at 1500 is kept.
                    lastAt != null && update.atMs - lastAt < minIntervalMs -> state
                    else -> state.copy(
                        partial = if (update.coversFromStart) text else mergeRolling(state.partial, text),
                        lastPreviewAtMs = update.atMs,
                    )
                }
            }
            is RecognitionUpdate.Final -> {
                val text = update.text.trim()
                state.copy(partial = text, final = text, lastPreviewAtMs = update.atMs)
            }
            is RecognitionUpdate.Reset -> state
        }
    }

/**
 * Appends a preview over a slid window to the shown text, overlapping the
 * longest run of words that ends the existing text and starts the incoming one.
 */
private fun mergeRolling(existing: String, incoming: String): String {
    if (existing.isBlank()) return incoming
    val before = existing.trim().split(Regex("\\s+"))
    val after = incoming.trim().split(Regex("\\s+"))
    // Tries the longest overlap first: "we went to the" plus "to the shop" matches two words and
    // gives "we went to the shop"; with no match the two texts are simply joined.
    for (shared in minOf(before.size, after.size) downTo 1) {
        val tail = before.subList(before.size - shared, before.size)
        if (tail.indices.all { normalizedWord(tail[it]) == normalizedWord(after[it]) }) {
            return (before + after.drop(shared)).joinToString(" ")
        }
    }
    return (before + after).joinToString(" ")
}

/**
 * Lowercases the word and strips leading and trailing non-alphanumerics, so "Shop." matches
 * "shop".
 */
private fun normalizedWord(value: String): String =
    value.lowercase().let { word ->
        word.dropWhile { !it.isLetterOrDigit() }.dropLastWhile { !it.isLetterOrDigit() }
    }
