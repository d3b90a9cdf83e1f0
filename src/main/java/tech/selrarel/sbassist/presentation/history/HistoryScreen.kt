package tech.selrarel.sbassist.presentation.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The history list: a search field, one row per conversation, retry on error and load more at the
 * end while the page allows it.
 */
@Composable
fun HistoryScreen(
    state: HistoryUiState,
    onQueryChange: (String) -> Unit,
    onConversationSelected: (String) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                "Historik",
                style = MaterialTheme.typography.headlineLarge,
                modifier = Modifier.semantics { heading() },
            )
        }
        when (state) {
            HistoryUiState.Loading -> item { CircularProgressIndicator(Modifier.padding(top = 12.dp)) }
            HistoryUiState.Empty -> item {
                Text("Inga konversationer ännu.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            is HistoryUiState.Error -> {
                item { Text(state.kind.title, style = MaterialTheme.typography.titleMedium) }
                item { Text(state.kind.message, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                item { HistoryButton("Försök igen", onRetry) }
            }
            is HistoryUiState.Content -> {
                item {
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = onQueryChange,
                        label = { Text("Sök") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (state.stale) item { HistoryButton("Uppdatera", onRetry) }
                if (state.conversations.isEmpty()) {
                    item { Text("Inga träffar.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                items(state.conversations, key = ConversationSummaryUi::id) { summary ->
                    SummaryRow(summary) { onConversationSelected(summary.id) }
                }
                if (state.loadingMore) {
                    item { CircularProgressIndicator() }
                } else if (state.canLoadMore) {
                    item { HistoryButton(if (state.loadMoreFailed) "Försök igen" else "Visa fler", onLoadMore) }
                }
            }
        }
    }
}

@Composable
private fun SummaryRow(summary: ConversationSummaryUi, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(summary.title, style = MaterialTheme.typography.titleMedium)
            Text(summary.preview, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                listOfNotNull(
                    summary.provider.label,
                    summary.model?.label,
                    summary.effort?.label,
                    summary.status.label,
                    summary.updated.label,
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
private fun HistoryButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(text) }
}
