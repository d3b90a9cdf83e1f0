/*
 * Models the tools screen as loading, empty, content or error states, where only Empty may stand
 * for no tools.
 */
package tech.selrarel.sbassist.presentation.tools

sealed interface ToolsUiState {
    data object Loading : ToolsUiState
    data object Empty : ToolsUiState
    data class Content(val inventory: ToolInventoryUi, val stale: Boolean = false) : ToolsUiState {
        /**
         * An empty inventory throws here, so callers must choose Empty instead.
         */
        init { if (inventory.isEmpty()) throw IllegalArgumentException("empty inventory must use Empty") }
    }
    data class Error(val kind: ToolsErrorUi, val cached: ToolInventoryUi? = null) : ToolsUiState {
        /**
         * Cached data may be absent, but if given it must be non-empty.
         */
        init { require(cached == null || !cached.isEmpty()) }
    }
}
