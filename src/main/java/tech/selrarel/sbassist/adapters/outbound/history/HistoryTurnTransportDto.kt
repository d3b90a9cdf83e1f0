package tech.selrarel.sbassist.adapters.outbound.history

/**
 * Only reasoningEffort has a default, so callers may omit it; the other nullable fields must still
 * be passed.
 */
internal data class HistoryTurnTransportDto(
    val turnId: String,
    val transcript: String,
    val response: String?,
    val provider: String?,
    val requestedModel: String?,
    val resolvedModel: String?,
    val reasoningEffort: String? = null,
    val status: String?,
    val startedAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val completedAtEpochMillis: Long?,
    val errorCategory: String?,
    val totalTokens: Long?,
    val timeline: List<HistoryTimelineTransportDto>,
)
