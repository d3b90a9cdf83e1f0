package tech.selrarel.sbassist.domain.history

/** A stored conversation with all of its turns. */
data class ConversationHistory(
    val id: ConversationId,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val turns: List<SafeHistoryTurn>,
)
