package tech.selrarel.sbassist.stt

import tech.selrarel.sbassist.LocalModelTier
import tech.selrarel.sbassist.LocalTranscription

/**
 * Decides when a fast-tier local transcription should be retried with the
 * quality tier, and which of two transcriptions to keep.
 */
internal object RecognitionQualityPolicy {
    private const val CONFIDENCE_THRESHOLD = 0.58f

    /**
     * Retries only from the fast tier with the quality tier ready; blank text, confidence under
     * 0.58 or repetitive text is each enough.
     */
    fun shouldRetry(
        text: String,
        confidence: Float,
        currentTier: LocalModelTier,
        qualityReady: Boolean,
    ): Boolean =
        currentTier == LocalModelTier.FAST &&
            qualityReady &&
            (
                text.isBlank() ||
                    confidence < CONFIDENCE_THRESHOLD ||
                    looksRepetitive(text)
                )

    fun looksRepetitive(text: String): Boolean {
        val tokens =
            text
                .lowercase()
                .split(Regex("\\s+"))
                .map { it.trim { char -> !char.isLetterOrDigit() } }
                .filter { it.isNotBlank() }
        // Fewer than six word tokens never count as repetitive.
        if (tokens.size < 6) {
            return false
        }
        val topRepetition = tokens.groupingBy { it }.eachCount().values.maxOrNull() ?: 0
        // Example: one word 5 times in 10 tokens gives 5 >= 4 and 0.50 >= 0.45, so repetitive; 4
        // of 9 gives 0.44, so not.
        return topRepetition >= 4 && topRepetition.toDouble() / tokens.size >= 0.45
    }

    /**
     * Repetition decides first; otherwise the quality result wins only when it
     * is at least 0.03 more confident than the fast one.
     */
    fun choose(
        fast: LocalTranscription,
        quality: LocalTranscription,
    ): LocalTranscription {
        val fastRepetitive = looksRepetitive(fast.text)
        val qualityRepetitive = looksRepetitive(quality.text)
        return when {
            // A repetitive fast result with quality confidence under 0.35 falls through to the
            // confidence comparison.
            fastRepetitive && !qualityRepetitive && quality.confidence >= 0.35f -> quality
            !fastRepetitive && qualityRepetitive -> fast
            quality.confidence >= fast.confidence + 0.03f -> quality
            else -> fast
        }
    }
}
