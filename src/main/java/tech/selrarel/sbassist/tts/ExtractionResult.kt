/*
 * Pairs a count of entries with a total of bytes.
 */
package tech.selrarel.sbassist.tts

internal data class ExtractionResult(val entries: Int, val bytes: Long)
