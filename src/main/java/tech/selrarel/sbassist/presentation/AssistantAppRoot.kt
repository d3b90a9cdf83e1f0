package tech.selrarel.sbassist.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import tech.selrarel.sbassist.presentation.assistant.AssistantScreen
import tech.selrarel.sbassist.presentation.history.ConversationScreen
import tech.selrarel.sbassist.presentation.history.HistoryScreen
import tech.selrarel.sbassist.presentation.tools.ToolsScreen

/**
 * The APP surface: the screen of state.destination above a bar of all destinations. Under HISTORY
 * an open conversation replaces the history list.
 */
@Composable
internal fun AssistantAppRoot(
    state: AssistantAppUiState,
    callbacks: AssistantAppCallbacks,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (state.destination) {
                AssistantDestination.ASSISTANT -> AssistantScreen(
                    state = state.assistant,
                    onAction = callbacks.onAssistantAction,
                    onRouteSelected = callbacks.onRouteSelected,
                    onOpenSettings = callbacks.onOpenSettings,
                    onTranscriptEdited = callbacks.onTranscriptEdited,
                )

                AssistantDestination.HISTORY -> {
                    val conversation = state.conversation
                    if (conversation != null) {
                        ConversationScreen(
                            state = conversation,
                            selectedTurnId = state.selectedTimelineTurnId,
                            onBack = callbacks.onHistoryBack,
                            onShowTimeline = callbacks.onShowTimeline,
                            onDismissTimeline = callbacks.onDismissTimeline,
                            onRetry = callbacks.onHistoryRetry,
                        )
                    } else {
                        HistoryScreen(
                            state = state.history,
                            onQueryChange = callbacks.onHistoryQueryChange,
                            onConversationSelected = callbacks.onConversationSelected,
                            onRetry = callbacks.onHistoryRetry,
                            onLoadMore = callbacks.onHistoryLoadMore,
                        )
                    }
                }

                AssistantDestination.TOOLS -> ToolsScreen(state.tools, callbacks.onToolsRetry)
            }
        }
        NavigationBar {
            AssistantDestination.entries.forEach { destination ->
                NavigationBarItem(
                    selected = destination == state.destination,
                    onClick = { callbacks.onDestinationSelected(destination) },
                    icon = { Text(destination.glyph) },
                    label = { Text(destination.label) },
                )
            }
        }
    }
}
