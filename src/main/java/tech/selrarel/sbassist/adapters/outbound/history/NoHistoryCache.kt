/*
 * Stands in when no local cache is given: saves are dropped and loads return null. Its null
 * ownerDeviceId passes ServerHistoryAdapter's owner check, and ServerHistoryAdapter's cache
 * fallbacks then rethrow the original error.
 */
package tech.selrarel.sbassist.adapters.outbound.history

import tech.selrarel.sbassist.domain.history.ConversationHistory
import tech.selrarel.sbassist.domain.history.ConversationId
import tech.selrarel.sbassist.domain.history.HistoryPage

internal object NoHistoryCache : HistoryCache {
    override val ownerDeviceId: String? = null
    override fun savePage(page: HistoryPage) = Unit
    override fun loadPage(): HistoryPage? = null
    override fun saveConversation(history: ConversationHistory) = Unit
    override fun loadConversation(id: ConversationId): ConversationHistory? = null
}
