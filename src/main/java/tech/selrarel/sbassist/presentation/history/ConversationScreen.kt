/*
 * Renders one stored conversation as a header with a back button and title, followed by a body
 * chosen by ConversationUiState: loading text, an empty notice, an error with a retry button, or a
 * scrolling list of turn cards. The caller owns the selection. A card's timeline button reports
 * its turn id through onShowTimeline, and when selectedTurnId matches a turn in Content,
 * TurnTimelineSheet opens over the screen. compactMetadataLabel and durationLabel build the
 * one-line summary shown under each reply.
 */
package tech.selrarel.sbassist.presentation.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tech.selrarel.sbassist.presentation.components.TurnTimelineSheet

/**
 * Joins the parts with " · ", and listOfNotNull drops absent ones such as a missing effort or
 * duration. For example, three tool events and 1234 ms yield the segments "3 verktyg" and "1,2 s".
 */
fun ConversationTurnUi.compactMetadataLabel(): String {
    // Only Tool and DeviceAction events count, so other timeline entries never raise the tool
    // number.
    val toolCount = timeline.count { it is TimelineEventUi.Tool || it is TimelineEventUi.DeviceAction }
    // The resolved model is shown when present, otherwise the requested one. The tool segment
    // always appears, even as "0 verktyg".
    return listOfNotNull(
        provider.label,
        (resolvedModel ?: requestedModel).label,
        effort?.label,
        "$toolCount verktyg",
        durationMillis?.let { durationLabel(it) },
        status.label,
    ).joinToString(" · ")
}

@Composable
fun ConversationScreen(
    state: ConversationUiState,
    selectedTurnId: String?,
    onBack: () -> Unit,
    onShowTimeline: (String) -> Unit,
    onDismissTimeline: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    insets: WindowInsets = WindowInsets.navigationBars,
) {
    // Only Content carries a title and turns. In every other state this is null, so the title
    // falls back to the generic label and no sheet can open.
    val content = state as? ConversationUiState.Content
    // If the selected id matches no current turn, for example after a reload, selectedTurn is null
    // and the sheet is simply not shown.
    val selectedTurn = content?.turns?.firstOrNull { it.id == selectedTurnId }
    Column(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "Tillbaka till historiken"
                },
            ) { Text("←", style = MaterialTheme.typography.titleLarge) }
            Text(
                content?.title ?: "Konversation",
                Modifier
                    .padding(start = 8.dp)
                    .semantics(mergeDescendants = false) { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
        }
        when (state) {
            ConversationUiState.Loading -> ConversationMessage("Hämtar konversation …", null)
            ConversationUiState.Empty -> ConversationMessage(
                "Konversationen är tom",
                "Det finns ännu ingen godkänd tur att visa.",
            )
            is ConversationUiState.Error -> ConversationMessage(
                state.kind.title,
                state.kind.message,
                "Försök igen",
                "Försök hämta konversationen igen",
                onRetry,
            )
            is ConversationUiState.Content -> {
                // Stale content still lists its turns; the banner only offers onRetry to fetch
                // again.
                if (state.stale) RefreshBanner("Visar senast sparade konversation", onRetry)
                // weight(1f) gives the list the height left under the header and banner, so it
                // scrolls instead of pushing past the screen.
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keys are turn ids, so they must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(state.turns, key = ConversationTurnUi::id) { turn ->
                        TurnCard(turn) { onShowTimeline(turn.id) }
                    }
                    // The trailing spacer leaves room below the last card.
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
    }
    // The sheet is emitted after the Column rather than inside it, so it does not take part in the
    // column layout.
    selectedTurn?.let {
        TurnTimelineSheet(it, onDismissTimeline, insets)
    }
}

/**
 * Shows a title, an optional muted body and an optional button. The button appears only when
 * actionText is given, and the default action does nothing.
 */
@Composable
private fun ConversationMessage(
    title: String,
    body: String?,
    actionText: String? = null,
    actionDescription: String? = null,
    action: () -> Unit = {},
) {
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        body?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (actionText != null) {
            Button(
                onClick = action,
                modifier = Modifier.heightIn(min = 48.dp).semantics(mergeDescendants = false) {
                    // The content description is set only when one is passed; otherwise the button
                    // text is what is announced.
                    actionDescription?.let { contentDescription = it }
                },
            ) { Text(actionText) }
        }
    }
}

@Composable
private fun RefreshBanner(message: String, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            message,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.labelLarge,
        )
        Button(
            onClick = action,
            modifier = Modifier.padding(start = 8.dp).heightIn(min = 48.dp).semantics(mergeDescendants = false) {
                contentDescription = "Uppdatera konversationen"
            },
        ) { Text("Uppdatera") }
    }
}

@Composable
private fun TurnCard(turn: ConversationTurnUi, onShowTimeline: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Surface(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Du", color = MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.height(4.dp))
                Text(turn.transcript)
            }
        }
        Surface(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Second Brain", color = MaterialTheme.colorScheme.secondary)
                Spacer(Modifier.height(4.dp))
                // A null response is replaced by a placeholder, and the check below dims it so it
                // reads differently from a real reply.
                val response = turn.response ?: "Inget svar sparades för turen."
                Text(
                    response,
                    color = if (turn.response == null) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    turn.compactMetadataLabel(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The button is hidden when the timeline is empty, so no empty sheet can be
                // requested.
                if (turn.timeline.isNotEmpty()) {
                    Button(
                        onClick = onShowTimeline,
                        modifier = Modifier.padding(top = 10.dp).heightIn(min = 48.dp).semantics(mergeDescendants = false) {
                            contentDescription = "Visa verktyg och aktivitet för turen"
                        },
                    ) { Text("Verktyg och aktivitet") }
                }
            }
        }
    }
}

// Rounds to tenths of a second, using a comma as decimal separator.
fun durationLabel(millis: Long): String {
    // Values under one second, including negative ones, are shown as whole milliseconds, such as
    // 999 giving "999 ms".
    if (millis < 1_000) return "$millis ms"
    // Adding 50 before integer division rounds half up: 1949 becomes 19 tenths and 1950 becomes 20
    // tenths.
    val tenths = (millis + 50) / 100
    // Whole seconds come from tenths / 10 and the decimal digit from tenths % 10, so 20 tenths
    // prints "2,0 s".
    return "${tenths / 10},${tenths % 10} s"
}
