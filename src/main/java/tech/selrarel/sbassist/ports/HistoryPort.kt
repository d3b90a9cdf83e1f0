package tech.selrarel.sbassist.ports

import kotlinx.coroutines.flow.Flow
import tech.selrarel.sbassist.domain.history.ConversationHistory
import tech.selrarel.sbassist.domain.history.HistoryPage

interface HistoryPort {
    fun observeRecent(): Flow<HistoryPage>
    /**
     * May hold null, while loadConversation's return type is non-null.
     */
    fun observeConversation(): Flow<ConversationHistory?>

    /**
     * cursor defaults to null, so callers may omit it.
     */
    suspend fun refresh(cursor: String? = null): HistoryPage
    suspend fun loadConversation(id: String): ConversationHistory
}
