/*
 * Holds one turn as plain values: transcript, optional response, provider, requested and resolved
 * models, status and timeline.
 */
package tech.selrarel.sbassist.domain.history

import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId

/**
 * response, resolvedModel, effort and durationMillis may be null; requestedModel never is.
 */
data class SafeHistoryTurn(
    val id: String,
    val transcript: String,
    val response: String?,
    val provider: ProviderId,
    val requestedModel: ModelIdentity,
    val resolvedModel: ModelIdentity?,
    val effort: HistoryEffort?,
    val durationMillis: Long?,
    val status: HistoryTurnStatus,
    val timeline: List<SafeTimelineEvent>,
)
