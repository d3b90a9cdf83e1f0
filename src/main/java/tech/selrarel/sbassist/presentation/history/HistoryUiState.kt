/*
 * Models the history screen as loading, a searchable, pageable conversation list, an empty
 * history, or an error.
 */
package tech.selrarel.sbassist.presentation.history

sealed interface HistoryUiState {
    data object Loading : HistoryUiState

    data class Content(
        val query: String,
        val conversations: List<ConversationSummaryUi>,
        val stale: Boolean = false,
        val canLoadMore: Boolean = false,
        val loadingMore: Boolean = false,
        val loadMoreFailed: Boolean = false,
    ) : HistoryUiState {
        init {
            // Throws when the list is empty and the query is blank; a search with no matches
            // remains Content.
            require(conversations.isNotEmpty() || query.isNotBlank()) {
                "empty unfiltered history must use Empty"
            }
        }
    }

    data object Empty : HistoryUiState
    data class Error(val kind: HistoryErrorUi) : HistoryUiState
}
