/*
 * Streams the recent history page and the current conversation, and fetches both on demand.
 * refresh takes an optional cursor, null by default, and returns a non-null page.
 */
package tech.selrarel.sbassist.ports

import kotlinx.coroutines.flow.Flow
import tech.selrarel.sbassist.domain.history.ConversationHistory
import tech.selrarel.sbassist.domain.history.ConversationId
import tech.selrarel.sbassist.domain.history.HistoryCursor
import tech.selrarel.sbassist.domain.history.HistoryPage

interface HistoryPort {
    fun observeRecent(): Flow<HistoryPage?>
    /**
     * May hold null, as may loadConversation's result.
     */
    fun observeConversation(): Flow<ConversationHistory?>

    suspend fun refresh(cursor: HistoryCursor? = null): HistoryPage
    suspend fun loadConversation(id: ConversationId): ConversationHistory?
}
