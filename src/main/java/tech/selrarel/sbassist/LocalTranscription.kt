/*
 * The result of one local transcription: text, duration and confidence.
 */
package tech.selrarel.sbassist

internal data class LocalTranscription(
    val text: String,
    val durationMs: Long,
    val confidence: Float,
)
