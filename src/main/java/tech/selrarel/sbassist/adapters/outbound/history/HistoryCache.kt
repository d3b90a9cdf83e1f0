/*
 * Contract for caching a device's history page and a single conversation; ownerDeviceId is
 * nullable here, while EncryptedHistoryCache always sets it.
 */
package tech.selrarel.sbassist.adapters.outbound.history

import tech.selrarel.sbassist.domain.history.ConversationHistory
import tech.selrarel.sbassist.domain.history.ConversationId
import tech.selrarel.sbassist.domain.history.HistoryPage

interface HistoryCache {
    val ownerDeviceId: String?

    fun savePage(page: HistoryPage)

    fun loadPage(): HistoryPage?

    fun saveConversation(history: ConversationHistory)

    fun loadConversation(id: ConversationId): ConversationHistory?
}
