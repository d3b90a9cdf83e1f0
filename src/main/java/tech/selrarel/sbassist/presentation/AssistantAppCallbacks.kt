/*
 * Bundles the assistant app's event handlers into one immutable, module-internal value. Callers
 * must supply every handler except load-more and transcript-edited, which default to empty no-op
 * lambdas.
 */
package tech.selrarel.sbassist.presentation

internal data class AssistantAppCallbacks(
    val onAssistantAction: (AssistantUiAction) -> Unit,
    val onRouteSelected: (ReviewRouteUi) -> Unit,
    val onOpenSettings: () -> Unit,
    val onDestinationSelected: (AssistantDestination) -> Unit,
    val onHistoryQueryChange: (String) -> Unit,
    val onConversationSelected: (String) -> Unit,
    val onHistoryBack: () -> Unit,
    val onShowTimeline: (String) -> Unit,
    val onDismissTimeline: () -> Unit,
    val onHistoryRetry: () -> Unit,
    val onToolsRetry: () -> Unit,
    val onHistoryLoadMore: () -> Unit = {},
    val onTranscriptEdited: (String) -> Unit = {}
)
