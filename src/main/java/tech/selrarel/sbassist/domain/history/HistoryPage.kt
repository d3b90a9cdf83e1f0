/*
 * One page of summaries with an optional cursor; stale defaults false.
 */
package tech.selrarel.sbassist.domain.history

data class HistoryPage(
    val conversations: List<HistoryConversationSummary>,
    val nextCursor: HistoryCursor?,
    val stale: Boolean = false,
)
