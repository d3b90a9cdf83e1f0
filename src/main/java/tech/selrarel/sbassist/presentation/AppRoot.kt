/*
 * Renders the voice assistant screen from an AssistantUiState and reports taps as
 * AssistantUiAction values. The view-model overload collects uiState and hands each snapshot to
 * the stateless overload. That overload stacks a scrollable column of status text, transcript,
 * response, activity timeline and device prompt above an action area that stays in place.
 * Transcript edits are allowed only in REVIEW status; boundedReviewText trims them before
 * onTranscriptEdited receives them. Two extension functions map each action to its visible label
 * and to a status-aware accessibility description.
 */
package tech.selrarel.sbassist.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Voice-first assistant screen: status headline, transcript and response cards,
 * activity timeline and the action area, rendered directly from AssistantUiState.
 */
@Composable
internal fun AppRoot(
    viewModel: AssistantViewModel,
    onAction: (AssistantUiAction) -> Unit,
    modifier: Modifier = Modifier,
    safeDrawingInsets: WindowInsets = WindowInsets.safeDrawing,
    imeInsets: WindowInsets = WindowInsets.ime,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // state is gathered while the screen is in the background; each new value recomposes the
    // layout below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Delegates to the stateless overload, which renders any given AssistantUiState without a view
    // model; transcript edits go back to the view model.
    AppRoot(
        state = state,
        onAction = onAction,
        onTranscriptEdited = viewModel::editTranscript,
        modifier = modifier,
        safeDrawingInsets = safeDrawingInsets,
        imeInsets = imeInsets,
    )
}

/**
 * Everything shown comes from state; only the scroll position is remembered. The no-op default for
 * onTranscriptEdited lets previews and tests render without a view model, but with that default
 * any typing in the review field is dropped. The field shows state.transcript, so its text never
 * changes unless the caller updates the state.
 */
@Composable
fun AppRoot(
    state: AssistantUiState,
    onAction: (AssistantUiAction) -> Unit,
    onTranscriptEdited: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    safeDrawingInsets: WindowInsets = WindowInsets.safeDrawing,
    imeInsets: WindowInsets = WindowInsets.ime,
) {
    // Brush radius is in pixels, so the 1,100 px glow covers less of the screen on high-density
    // displays; with no centre given it sits in the middle of the drawn area.
    val background = Brush.radialGradient(
        colors = listOf(
            MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
            MaterialTheme.colorScheme.background,
        ),
        radius = 1_100f,
    )

    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag(AppRootTags.ROOT),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The gradient is drawn before the inset padding, so it still fills the area behind system
        // bars and the keyboard. Each windowInsetsPadding consumes what it applies, so the second
        // call adds only the part of imeInsets that safeDrawingInsets did not already cover.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(background)
                .windowInsetsPadding(safeDrawingInsets)
                .windowInsetsPadding(imeInsets),
        ) {
            // weight(1f) on the inner column gives the scrolling content whatever height the
            // action area leaves, so the buttons stay pinned at the bottom and never scroll out of
            // view.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Header()
                    Spacer(Modifier.height(32.dp))
                    // The headline is marked as a heading and as a polite live region, so screen
                    // readers announce status changes without cutting off speech already in
                    // progress.
                    Text(
                        text = state.headline,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(AppRootTags.STATUS)
                            .semantics {
                                heading()
                                liveRegion = LiveRegionMode.Polite
                            },
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    // Each nullable field below adds its spacer only together with its content, so
                    // a missing section leaves no gap.
                    state.supportingText?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = it,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }

                    state.routeLabel?.let {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = it,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag(AppRootTags.ROUTE),
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }

                    // The transcript becomes an editable field only in REVIEW status and a
                    // read-only card labelled "Du" otherwise; a null transcript shows neither.
                    state.transcript?.let {
                        Spacer(Modifier.height(16.dp))
                        if (state.status == AssistantUiStatus.REVIEW) {
                            // The field is controlled by state.transcript, so each keystroke
                            // reaches the screen only after onTranscriptEdited has updated the
                            // state. It grows from 3 to 8 lines and then scrolls inside itself.
                            OutlinedTextField(
                                value = it,
                                onValueChange = { value ->
                                    // Keep only the first 20k code points of the edited text.
                                    onTranscriptEdited(boundedReviewText(value))
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag(AppRootTags.REVIEW_EDITOR),
                                label = { Text("Granska transkriberingen") },
                                maxLines = 8,
                                minLines = 3,
                            )
                        } else {
                            ContentCard(
                                label = "Du",
                                text = it,
                                testTag = AppRootTags.TRANSCRIPT,
                            )
                        }
                    }
                    state.response?.let {
                        Spacer(Modifier.height(12.dp))
                        ContentCard(
                            label = "Second brain",
                            text = it,
                            testTag = AppRootTags.RESPONSE,
                        )
                    }
                    // The timeline appears only when at least one activity is present; an empty
                    // list draws no card and no spacer.
                    if (state.activities.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        ActivityTimeline(state.activities)
                    }

                    // The prompt is text only and has no buttons of its own. Any answer to it must
                    // come through the actions in state.actions, which ActionArea renders.
                    state.deviceConfirmationPrompt?.let { prompt ->
                        Spacer(Modifier.height(16.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.primaryContainer,
                        ) {
                            Text(
                                text = prompt,
                                modifier = Modifier.padding(18.dp),
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                Spacer(Modifier.height(12.dp))

                ActionArea(state = state, onAction = onAction)
            }
        }
    }
}

/**
 * Caps review text at [maxCodePoints] code points. Counting code points avoids
 * splitting a surrogate pair if the cut lands on the boundary.
 */
internal fun boundedReviewText(value: String, maxCodePoints: Int = 20_000): String {
    // A zero or negative limit throws IllegalArgumentException; an empty string has 0 code points
    // and is returned unchanged.
    require(maxCodePoints > 0)
    // codePointCount counts a surrogate pair as one code point and an unpaired surrogate as one as
    // well.
    val codePoints = value.codePointCount(0, value.length)
    if (codePoints <= maxCodePoints) return value
    // offsetByCodePoints returns the UTF-16 index just after the allowed code points. For example,
    // "a😀b" with a limit of 2 has 3 code points; the offset is 3 (one char for "a", two for the
    // emoji), so the result is "a😀".
    val end = value.offsetByCodePoints(0, maxCodePoints)
    return value.substring(0, end)
}

/**
 * Static brand row with the title on the left and a 10 dp dot in the primary colour on the right;
 * it reads no state.
 */
@Composable
private fun Header() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "SECOND BRAIN",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.labelLarge,
        )
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

/**
 * The transcript and response use the same card; the testTag parameter lets tests find each one
 * separately.
 */
@Composable
private fun ContentCard(
    label: String,
    text: String,
    testTag: String,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Actions are drawn in the order of state.actions, 10 dp apart, and each tap sends its own enum
 * value back through onAction.
 */
@Composable
private fun ActionArea(
    state: AssistantUiState,
    onAction: (AssistantUiAction) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(AppRootTags.ACTION_AREA),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        state.actions.forEachIndexed { index, action ->
            if (action == AssistantUiAction.START_LISTENING) {
                // START_LISTENING always becomes the large microphone button, wherever it sits in
                // the list.
                MicrophoneAction(onClick = { onAction(action) })
            } else {
                // The 48 dp minimum height keeps a usable touch target. The semantic description
                // replaces the short label for screen readers and can change with status, as it
                // does for CANCEL.
                val modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .semantics {
                        contentDescription = action.contentDescription(state.status)
                    }
                // The index counts the microphone too. With actions [COMMIT, DISCARD], COMMIT gets
                // the filled Button; if START_LISTENING is at index 0, every other action is drawn
                // outlined.
                if (index == 0) {
                    Button(
                        onClick = { onAction(action) },
                        modifier = modifier,
                    ) {
                        Text(action.label())
                    }
                } else {
                    OutlinedButton(
                        onClick = { onAction(action) },
                        modifier = modifier,
                    ) {
                        Text(action.label())
                    }
                }
            }
        }
    }
}

/**
 * A 112 dp round button with a 46 dp icon and a caption under it. The "Prata" caption is a literal
 * and is not taken from label().
 */
@Composable
private fun MicrophoneAction(onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier
                .size(112.dp)
                .testTag(AppRootTags.MICROPHONE)
                .semantics {
                    contentDescription = "Börja lyssna"
                },
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) {
            // The icon has a null description because the button's semantics already say "Börja
            // lyssna"; a second description would make screen readers read it twice.
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = null,
                modifier = Modifier.size(46.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Prata",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * The header counts the entries with activities.size. Each row puts the label and an optional
 * detail in a weighted column on the left and the status text on the right.
 */
@Composable
private fun ActivityTimeline(activities: List<AgentActivityUi>) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(AppRootTags.ACTIVITY),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Aktivitet · ${activities.size} steg",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelLarge,
            )
            activities.forEach { activity ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) lets long labels wrap in the left column while the status keeps
                    // its natural width at the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = activity.label,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        activity.detail?.let {
                            Text(
                                text = it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The status string is shown exactly as given. Only an exact match with
                    // "Misslyckades" switches to the error colour; any other spelling or case uses
                    // the neutral colour.
                    Text(
                        text = activity.status,
                        color = when (activity.status) {
                            "Misslyckades" -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * As a when expression with no else branch, it must cover every action, so a new AssistantUiAction
 * will not compile until it is given a label here and a description in contentDescription.
 */
private fun AssistantUiAction.label(): String = when (this) {
    AssistantUiAction.START_LISTENING -> "Prata"
    AssistantUiAction.STOP_LISTENING -> "Stoppa"
    AssistantUiAction.CANCEL -> "Avbryt"
    AssistantUiAction.COMMIT -> "Skicka"
    AssistantUiAction.RETRY -> "Försök igen"
    AssistantUiAction.DISCARD -> "Kasta"
    AssistantUiAction.OPEN_PAIRING -> "Parkoppla"
    AssistantUiAction.APPROVE_DEVICE_ACTION -> "Godkänn"
    AssistantUiAction.REJECT_DEVICE_ACTION -> "Avvisa"
    AssistantUiAction.BARGE_IN -> "Prata nu"
    AssistantUiAction.NEW_CONVERSATION -> "Ny konversation"
}

/**
 * status matters only in the CANCEL branch; every other action has a fixed description.
 */
private fun AssistantUiAction.contentDescription(status: AssistantUiStatus): String =
    when (this) {
        AssistantUiAction.START_LISTENING -> "Börja lyssna"
        AssistantUiAction.STOP_LISTENING -> "Stoppa inspelningen och transkribera"
        // PREPARING, LISTENING and RECOGNIZING give the recording-cancel wording; every other
        // status, REVIEW for example, gives the wording for cancelling the whole turn.
        AssistantUiAction.CANCEL -> {
            if (status == AssistantUiStatus.PREPARING ||
                status == AssistantUiStatus.LISTENING ||
                status == AssistantUiStatus.RECOGNIZING
            ) "Avbryt inspelning" else "Avbryt turen"
        }
        AssistantUiAction.COMMIT -> "Skicka till second brain"
        AssistantUiAction.RETRY -> "Försök samma tur igen"
        AssistantUiAction.DISCARD -> "Kasta den sparade turen"
        AssistantUiAction.OPEN_PAIRING -> "Öppna parkoppling"
        AssistantUiAction.APPROVE_DEVICE_ACTION -> "Godkänn telefonåtgärden"
        AssistantUiAction.REJECT_DEVICE_ACTION -> "Avvisa telefonåtgärden"
        AssistantUiAction.BARGE_IN -> "Avbryt uppläsningen och prata"
        AssistantUiAction.NEW_CONVERSATION -> "Starta en ny konversation"
    }
