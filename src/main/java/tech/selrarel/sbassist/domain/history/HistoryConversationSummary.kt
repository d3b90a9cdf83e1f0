package tech.selrarel.sbassist.domain.history

import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId

/** Summary of one stored conversation. */
data class HistoryConversationSummary(
    val id: ConversationId,
    val title: String,
    val preview: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val turnCount: Int,
    val lastStatus: HistoryTurnStatus?,
    val lastProvider: ProviderId?,
    val lastModel: ModelIdentity?,
)
