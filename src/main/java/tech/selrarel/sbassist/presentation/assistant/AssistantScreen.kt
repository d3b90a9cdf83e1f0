/*
 * Builds the assistant home screen as one column: a top bar whose settings button calls
 * onOpenSettings, a route chip row shown only when the state has routes, and AppRoot filling the
 * rest. State flows down one way. The chips read the route list and the selected route from
 * AssistantUiState, and clicks only go out through callbacks, so a highlight changes only when the
 * caller passes new state. The outer column applies the window insets once, and AppRoot gets zero
 * insets.
 */
package tech.selrarel.sbassist.presentation.assistant

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tech.selrarel.sbassist.presentation.AppRoot
import tech.selrarel.sbassist.presentation.AssistantUiAction
import tech.selrarel.sbassist.presentation.AssistantUiState
import tech.selrarel.sbassist.presentation.ReviewRouteUi

/**
 * Assistant-hem: topbar med inställningar, ruttvalet synligt när rutter finns,
 * och AppRoot under det.
 */
@Composable
fun AssistantScreen(
    state: AssistantUiState,
    onAction: (AssistantUiAction) -> Unit,
    onRouteSelected: (ReviewRouteUi) -> Unit,
    onOpenSettings: () -> Unit,
    onTranscriptEdited: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    insets: WindowInsets = WindowInsets.safeDrawing,
    imeInsets: WindowInsets = WindowInsets.ime,
) {
    // Safe drawing padding comes first and IME padding second, so the whole column, chips
    // included, ends above the on-screen keyboard.
    Column(
        modifier
            .fillMaxSize()
            .windowInsetsPadding(insets)
            .windowInsetsPadding(imeInsets),
    ) {
        // Topbar: inställningar.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 12.dp),
        ) {
            // The button is aligned to the right end of the full-width Box. Its semantics block
            // gives the spoken label for the whole control.
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .semantics { contentDescription = "Öppna inställningar" },
            ) {
                // The description is null because the button's semantics already describe the
                // action. Setting one here would announce the icon a second time.
                Icon(Icons.Filled.Settings, contentDescription = null)
            }
        }

        // Ruttvalet visas bara när det finns rutter.
        if (state.reviewRoutes.isNotEmpty()) {
            // The horizontal scroll keeps every chip reachable however many routes there are.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A chip is selected when its route equals state.selectedReviewRoute. If no route
                // matches, no chip is highlighted.
                state.reviewRoutes.forEach { route ->
                    val selected = route == state.selectedReviewRoute
                    // Clicking only reports the route through onRouteSelected. The selected look
                    // follows whatever state the caller sends back.
                    FilterChip(
                        selected = selected,
                        onClick = { onRouteSelected(route) },
                        label = { Text(route.label) },
                        modifier = Modifier.semantics {
                            contentDescription = "Välj ${route.label} som mål"
                        },
                    )
                }
            }
        }

        // weight(1f) gives AppRoot all the height left after the top bar and chip row, so AppRoot
        // shrinks when the chips appear.
        Box(Modifier.weight(1f)) {
            // Zero insets are passed because the column already padded for both. Passing the real
            // ones would double the padding.
            AppRoot(
                state = state,
                onAction = onAction,
                onTranscriptEdited = onTranscriptEdited,
                // Insets är redan applicerade av kolumnen ovan.
                safeDrawingInsets = WindowInsets(0, 0, 0, 0),
                imeInsets = WindowInsets(0, 0, 0, 0),
            )
        }
    }
}
