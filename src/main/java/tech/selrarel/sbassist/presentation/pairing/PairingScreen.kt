/*
 * Renders the pairing flow as one opaque, full-screen layout: a top row with a back button and
 * title, then a scrollable area whose content is picked by the current PairingState variant. Each
 * variant maps to a private content composable that wraps its parts in PairingCard and uses
 * PairingHeading and PairingBody so text looks the same across states. Apart from scroll position,
 * the screen keeps no state of its own; it only reads the given state and forwards taps through
 * the callbacks. Unpaired and Failed both call onBegin, so a retry takes the same path as a first
 * start.
 */
package tech.selrarel.sbassist.presentation.pairing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tech.selrarel.sbassist.R
import tech.selrarel.sbassist.domain.assistant.PairingFailure
import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.presentation.components.OpaqueScreen

/** Opaque pairing screen for browser approval and unpairing. */
@Composable
fun PairingScreen(
    state: PairingState,
    onBegin: () -> Unit,
    onCancel: () -> Unit,
    onUnpair: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here in composable scope because stringResource cannot be called inside the semantics
    // lambda below, which is not a composable context.
    val backDescription = stringResource(R.string.pairing_back_description)

    OpaqueScreen(modifier = modifier) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = onBack,
                    modifier =
                        Modifier
                            .heightIn(min = 48.dp)
                            .semantics { contentDescription = backDescription },
                ) {
                    // The arrow glyph has no useful spoken meaning; the contentDescription set on
                    // the button gives screen readers a label instead.
                    Text(text = "←", fontFamily = FontFamily.Monospace)
                }
                Text(
                    text = stringResource(R.string.pairing_title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
            }
            // weight(1f) gives this column all the height left below the top row. verticalScroll
            // lets tall content, such as text under large font scaling, scroll instead of being
            // clipped.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
            ) {
                when (state) {
                    PairingState.Unpaired -> {
                        UnpairedContent(onBegin)
                    }

                    is PairingState.WaitingForApproval -> {
                        WaitingContent(state, onCancel)
                    }

                    is PairingState.Paired -> {
                        PairedContent(state, onUnpair)
                    }

                    is PairingState.Failed -> {
                        // Only the failure reason is passed on, and its retry button reuses
                        // onBegin, so retrying starts pairing exactly as the Unpaired start button
                        // does.
                        FailedContent(state.reason, onBegin)
                    }
                }
            }
        }
    }
}

@Composable
private fun UnpairedContent(onBegin: () -> Unit) {
    // Resolved outside the semantics lambda for the same reason as the back button's description.
    val startDescription = stringResource(R.string.pairing_start_description)
    PairingCard {
        PairingHeading(stringResource(R.string.pairing_title))
        PairingBody(stringResource(R.string.pairing_unpaired_body))
        Spacer(Modifier.height(22.dp))
        Button(
            onClick = onBegin,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .semantics { contentDescription = startDescription },
        ) {
            Text(stringResource(R.string.pairing_start))
        }
    }
}

@Composable
private fun WaitingContent(
    state: PairingState.WaitingForApproval,
    onCancel: () -> Unit,
) {
    val cancelDescription = stringResource(R.string.pairing_cancel_description)
    PairingCard {
        PairingHeading(stringResource(R.string.pairing_browser_title))
        PairingBody(stringResource(R.string.pairing_browser_body))
        Spacer(Modifier.height(18.dp))
        Text(
            text = stringResource(R.string.pairing_manual_label),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        // The code gets its own primaryContainer surface with a monospace, centered headline
        // style, so each character has a fixed width and the code stands apart from the
        // instructions above it.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            // manualCode is shown exactly as held in the state, with no grouping or formatting
            // added here.
            Text(
                text = state.manualCode,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                style = MaterialTheme.typography.headlineLarge,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        Spacer(Modifier.height(22.dp))
        OutlinedButton(
            onClick = onCancel,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .semantics { contentDescription = cancelDescription },
        ) {
            Text(stringResource(R.string.pairing_cancel))
        }
    }
}

@Composable
private fun PairedContent(
    state: PairingState.Paired,
    onUnpair: () -> Unit,
) {
    PairingCard {
        PairingHeading(stringResource(R.string.pairing_paired_title))
        // The paired device's name sits directly under the heading, in the secondary colour so it
        // stands out from the body text.
        Text(
            text = state.deviceName,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.secondary,
        )
        Spacer(Modifier.height(10.dp))
        PairingBody(stringResource(R.string.pairing_paired_body))
        Spacer(Modifier.height(22.dp))
        // Unlike the start and cancel buttons, this button sets no custom contentDescription, so
        // screen readers announce its visible text.
        OutlinedButton(
            onClick = onUnpair,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
        ) {
            Text(stringResource(R.string.pairing_unpair))
        }
    }
}

@Composable
private fun FailedContent(
    failure: PairingFailure,
    onBegin: () -> Unit,
) {
    // Each PairingFailure entry maps to one message. Because this when is an expression over an
    // enum, it must cover every entry, so a new entry will not compile until it gets a message
    // here.
    val message =
        when (failure) {
            PairingFailure.EXPIRED -> stringResource(R.string.pairing_failure_expired)
            PairingFailure.DENIED -> stringResource(R.string.pairing_failure_denied)
            PairingFailure.NETWORK -> stringResource(R.string.pairing_failure_network)
            PairingFailure.INVALID_RESPONSE -> stringResource(R.string.pairing_failure_invalid_response)
            PairingFailure.SERVER -> stringResource(R.string.pairing_failure_server)
        }
    PairingCard {
        PairingHeading(stringResource(R.string.pairing_title))
        // The failure message uses the error colour instead of PairingBody, which sets the card
        // apart from the neutral states.
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.height(22.dp))
        Button(
            onClick = onBegin,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
        ) {
            Text(stringResource(R.string.pairing_retry))
        }
    }
}

@Composable
private fun PairingCard(content: @Composable ColumnScope.() -> Unit) {
    // In Material 3 a tonalElevation of 2 dp tints the surface colour slightly, so the card stands
    // off the opaque background without needing a shadow.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp)) {
            // content runs in ColumnScope, so each caller's children stack vertically inside the
            // shared 20 dp by 24 dp padding.
            content()
        }
    }
}

@Composable
private fun PairingHeading(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.headlineLarge,
        modifier = Modifier.semantics { heading() },
    )
    // The spacer is part of the heading, so every card gets the same 10 dp gap under its heading
    // and callers add none of their own.
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun PairingBody(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
