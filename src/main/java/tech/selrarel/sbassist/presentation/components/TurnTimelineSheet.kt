/*
 * Shows one conversation turn's timeline of operational events in a modal bottom sheet.
 * TurnTimelineSheet builds a lazy list with a heading, then either a placeholder text or one
 * TimelineRow per event. Each row asks displayText to turn its event variant into a title and
 * optional meta text, which sit at opposite ends of the row. The sheet only reports dismissal
 * through onDismiss, so the caller decides when it stops being shown.
 */
package tech.selrarel.sbassist.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import tech.selrarel.sbassist.presentation.history.ConversationTurnUi
import tech.selrarel.sbassist.presentation.history.TimelineEventUi
import tech.selrarel.sbassist.presentation.history.durationLabel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TurnTimelineSheet(
    turn: ConversationTurnUi,
    onDismiss: () -> Unit,
    navigationInsets: WindowInsets = WindowInsets.navigationBars
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The 640 dp cap keeps long timelines scrolling inside the sheet. The inset padding keeps
        // the last row clear of the navigation bar, and a caller can override it through
        // navigationInsets.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .windowInsetsPadding(navigationInsets)
                .testTag(TurnTimelineTags.LIST),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text(
                    "Körtidslinje",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            // An empty timeline gets a single placeholder row instead of an empty list under the
            // heading.
            if (turn.timeline.isEmpty()) {
                item {
                    Text(
                        "Inga operativa händelser lagrades för den här körningen.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Keys come from event ids, so ids must be unique within one turn, because
                // LazyColumn rejects duplicate keys.
                items(turn.timeline, key = { it.id }) { TimelineRow(it) }
            }
        }
    }
}

@Composable
private fun TimelineRow(ui: TimelineEventUi) {
    val (title, meta) = ui.displayText()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight gives the title all width the meta text does not need, so the meta stays
        // pinned at the end.
        Text(title, modifier = Modifier.weight(1f))
        // With null meta the title fills the row alone.
        meta?.let {
            Text(
                it,
                modifier = Modifier.padding(start = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * The when covers each TimelineEventUi variant and returns a title with optional meta text, and
 * Usage always returns null meta.
 */
fun TimelineEventUi.displayText(): Pair<String, String?> = when (this) {
    is TimelineEventUi.SpeechRecognition -> {
        // listOfNotNull drops a missing model, so the title is then just the fixed prefix and the
        // engine label.
        val title = listOfNotNull("Taligenkänning", engine.label, model?.label).joinToString(" · ")
        title to durationLabel(durationMillis)
    }
    is TimelineEventUi.ModelSelection -> {
        // The resolved model wins over the requested one, and a null effort is left out of the
        // joined title.
        val title = listOfNotNull(
            provider.label,
            (resolvedModel ?: requestedModel).label,
            effort?.label
        ).joinToString(" · ")
        title to status.label
    }
    is TimelineEventUi.Tool ->
        "${tool.label} · ${operation.label}" to status.label
    is TimelineEventUi.DeviceAction ->
        "Telefon · ${action.label}" to listOfNotNull(
            status.label,
            confirmation.label,
            permission.label
        ).joinToString(" · ")
    is TimelineEventUi.Usage ->
        "${groupDigits(totalTokens)} token" to null
    is TimelineEventUi.Failure ->
        "Fel · ${category.label}" to if (retryable) "Kan försöka igen" else "Avslutad"
}

// Separates the digits into groups of three from the right, e.g. 1234567 -> "1 234 567".
private fun groupDigits(value: Long): String =
    value.toString().reversed().chunked(3).joinToString(" ").reversed()
