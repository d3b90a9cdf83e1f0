/*
 * Represents a validated, immutable note queued for upload. Instances come only from create, which
 * trims the text and checks its length and timestamp. Equality and hashing cover all three fields.
 */
package tech.selrarel.sbassist.outbox

import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.SessionText

class CaptureDraft private constructor(
    val operationId: OperationId,
    val text: SessionText,
    val capturedAt: Long,
) {
    override fun equals(other: Any?): Boolean =
        other is CaptureDraft &&
            operationId == other.operationId &&
            text == other.text &&
            capturedAt == other.capturedAt

    override fun hashCode(): Int = (operationId.hashCode() * 31 + text.hashCode()) * 31 + capturedAt.hashCode()

    override fun toString(): String = "CaptureDraft(operationId=$operationId, text=$text, capturedAt=$capturedAt)"

    companion object {
        const val MAX_CHARS = 20_000

        /**
         * Length is checked after trimming, so "  hi  " is stored as "hi". Whitespace-only text
         * trims to length 0 and is rejected, as is text over 20000 characters.
         */
        fun create(operationId: OperationId, text: String, capturedAt: Long): CaptureDraft {
            val trimmed = text.trim()
            require(trimmed.length in 1..MAX_CHARS) { "En mobilanteckning måste vara 1–20000 tecken." }
            require(capturedAt > 0) { "capturedAt must be positive" }
            return CaptureDraft(operationId, SessionText.of(trimmed), capturedAt)
        }
    }
}
