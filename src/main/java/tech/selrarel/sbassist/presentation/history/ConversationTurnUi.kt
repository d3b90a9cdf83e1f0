/*
 * Holds one spoken turn for display: the transcript, an optional response, the requested and
 * resolved models, effort, timing, status and timeline events.
 */
package tech.selrarel.sbassist.presentation.history

import tech.selrarel.sbassist.presentation.metadata.ModelUi
import tech.selrarel.sbassist.presentation.metadata.ProviderUi

data class ConversationTurnUi(
    val id: String,
    val transcript: String,
    val response: String? = null,
    val provider: ProviderUi,
    val requestedModel: ModelUi,
    val resolvedModel: ModelUi? = null,
    val effort: EffortUi? = null,
    val durationMillis: Long? = null,
    val status: TurnStatusUi,
    val timeline: List<TimelineEventUi> = emptyList(),
) {
    init {
        // A negative duration throws IllegalArgumentException at construction; a null duration
        // skips the check, and zero passes it.
        durationMillis?.let { require(it >= 0) }
    }
}
