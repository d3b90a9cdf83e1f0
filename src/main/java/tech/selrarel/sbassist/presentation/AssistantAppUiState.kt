/*
 * Bundles what the main app screen renders: overlay flag, selected tab, assistant turn, history
 * and tools, plus an optional open conversation and selected timeline turn, both absent by
 * default.
 */
package tech.selrarel.sbassist.presentation

import tech.selrarel.sbassist.presentation.history.ConversationUiState
import tech.selrarel.sbassist.presentation.history.HistoryUiState
import tech.selrarel.sbassist.presentation.tools.ToolsUiState

data class AssistantAppUiState(
    val overlay: Boolean,
    val destination: AssistantDestination,
    val assistant: AssistantUiState,
    val history: HistoryUiState,
    val conversation: ConversationUiState? = null,
    val selectedTimelineTurnId: String? = null,
    val tools: ToolsUiState,
)
