/*
 * Models the conversation screen as exactly one of four states: loading, content, empty or error.
 */
package tech.selrarel.sbassist.presentation.history

sealed interface ConversationUiState {
    data object Loading : ConversationUiState

    data class Content(
        val title: String,
        val turns: List<ConversationTurnUi>,
        val stale: Boolean = false,
    ) : ConversationUiState {
        init {
            // Constructing Content with no turns throws IllegalArgumentException, so a
            // conversation with no turns can only be shown through the Empty state.
            require(turns.isNotEmpty()) { "empty conversation must use Empty" }
        }
    }

    data object Empty : ConversationUiState

    /**
     * Error holds only the kind; the kind supplies the title and message text.
     */
    data class Error(val kind: HistoryErrorUi) : ConversationUiState
}
