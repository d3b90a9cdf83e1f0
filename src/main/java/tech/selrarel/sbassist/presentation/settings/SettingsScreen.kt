/*
 * Draws the settings screen purely from a SettingsUiState and sends every user action to a
 * SettingsCallbacks object instead of changing any state itself. SettingsScreen stacks a fixed
 * header, a scrolling list of grouped rows and a save bar pinned below the list, and the private
 * row composables only draw content and relay taps. When state.dialog is non-null, SettingsDialog
 * is shown on top, and its buttons and text field also only call callbacks. The screen therefore
 * changes only when the state holder supplies a new dialog, failure, saving flag or row value.
 */
package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tech.selrarel.sbassist.R
import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.presentation.components.OpaqueScreen

@Composable
internal fun SettingsScreen(
    state: SettingsUiState,
    callbacks: SettingsCallbacks,
    modifier: Modifier = Modifier,
) {
    // Read here, outside the semantics block, because stringResource is a composable call and the
    // semantics lambda is not a composable context; closeDescription in SettingsHeader is read the
    // same way.
    val saveDescription = stringResource(R.string.settings_save_description)
    OpaqueScreen(modifier = modifier) {
        // safeDrawing insets keep both the header and the save bar clear of system bars and
        // display cutouts.
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
        ) {
            SettingsHeader(callbacks.onBack)
            // weight(1f) gives the list whatever height is left after the header and the save
            // surface, so only the list scrolls and the save button stays on screen.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items have no keys, so the list tracks them by position; the optional failure
                // text is added last, which leaves the positions of the rows before it unchanged.
                item { SettingsSection(stringResource(R.string.settings_section_connection)) }
                item {
                    SettingsValueRow(
                        label = stringResource(R.string.settings_server),
                        value = state.serverOrigin,
                        description = stringResource(R.string.settings_server_change),
                        onClick = callbacks.onServer,
                    )
                }
                // Positional arguments follow the label, value, description, onClick order of
                // SettingsValueRow.
                item {
                    SettingsValueRow(
                        stringResource(R.string.settings_device),
                        pairingLabel(state.pairing),
                        stringResource(R.string.settings_pairing_manage),
                        callbacks.onPairing,
                    )
                }

                // The provider, model and effort rows below show state values as plain strings and
                // only open a picker through their callbacks.
                item { SettingsSection(stringResource(R.string.settings_section_ai)) }
                item {
                    SettingsValueRow(
                        label = stringResource(R.string.settings_provider),
                        value = state.provider,
                        description = stringResource(R.string.settings_provider_choose),
                        onClick = callbacks.onProvider,
                    )
                }
                item {
                    SettingsValueRow(
                        label = stringResource(R.string.settings_model),
                        value = state.model,
                        description = stringResource(R.string.settings_model_choose),
                        onClick = callbacks.onModel,
                    )
                }
                item {
                    SettingsValueRow(
                        label = stringResource(R.string.settings_effort),
                        value = state.effort,
                        description = stringResource(R.string.settings_effort_choose),
                        onClick = callbacks.onEffort,
                    )
                }

                // The two voice rows open pickers; the toggles after them write straight through
                // their Boolean callbacks.
                item { SettingsSection(stringResource(R.string.settings_section_voice)) }
                item {
                    SettingsValueRow(
                        label = stringResource(R.string.settings_stt),
                        value = state.speechToText,
                        description = stringResource(R.string.settings_stt_choose),
                        onClick = callbacks.onSpeechToText,
                    )
                }
                item {
                    SettingsValueRow(
                        label = stringResource(R.string.settings_tts),
                        value = state.textToSpeech,
                        description = stringResource(R.string.settings_tts_choose),
                        onClick = callbacks.onTextToSpeech,
                    )
                }
                // The checked value comes from state, so the switch shows the new position only
                // after the callback leads to a new state.
                item {
                    SettingsToggleRow(
                        label = stringResource(R.string.settings_speak_answers),
                        checked = state.speakAnswers,
                        onCheckedChange = callbacks.onSpeakAnswersChanged,
                    )
                }
                item {
                    SettingsToggleRow(
                        stringResource(R.string.settings_follow_up),
                        state.followUp,
                        callbacks.onFollowUpChanged,
                    )
                }
                // Gets the install state and the optional download percentage, plus separate
                // callbacks for installing and previewing.
                item {
                    LisaVoiceCard(
                        state.lisaVoice,
                        state.lisaProgress,
                        callbacks.onInstallLisa,
                        callbacks.onPreviewVoice,
                    )
                }

                // Both privacy cards are static text with no callbacks.
                item { SettingsSection(stringResource(R.string.settings_section_privacy)) }
                item {
                    InformationCard(
                        stringResource(R.string.settings_history_title),
                        stringResource(R.string.settings_history_body),
                    )
                }
                item {
                    InformationCard(
                        stringResource(R.string.settings_local_only_title),
                        stringResource(R.string.settings_local_only_body),
                    )
                }

                // Action rows carry no value and only call their callback.
                item { SettingsSection(stringResource(R.string.settings_section_advanced)) }
                item {
                    SettingsActionRow(
                        stringResource(R.string.settings_assistant),
                        callbacks.onAssistantSettings,
                    )
                }
                item {
                    SettingsActionRow(
                        stringResource(R.string.settings_diagnostics),
                        callbacks.onDiagnostics,
                    )
                }
                // Same pattern as the other toggles: checked comes from state.allowWhileLocked and
                // changes go to the callback.
                item {
                    SettingsToggleRow(
                        stringResource(R.string.settings_locked),
                        state.allowWhileLocked,
                        callbacks.onAllowWhileLockedChanged,
                    )
                }
                item {
                    SettingsActionRow(
                        stringResource(R.string.settings_updates),
                        callbacks.onUpdates,
                    )
                }
                // The version label is inserted into a formatted string resource.
                item {
                    Text(
                        text = stringResource(R.string.settings_version, state.versionLabel),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }

                // Adds a last list item only while a failure is set; a null failure adds nothing.
                state.failure?.let { item { Text(settingsFailureLabel(it)) } }
            }
            // imePadding lifts the save bar above the software keyboard when it is open.
            Surface(
                modifier = Modifier.fillMaxWidth().imePadding(),
                tonalElevation = 6.dp,
                shadowElevation = 6.dp,
            ) {
                // Saving is gated only by state.saving; this screen does no validation of its
                // own.
                Button(
                    onClick = callbacks.onSave,
                    enabled = !state.saving,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)
                        .heightIn(min = 52.dp)
                        .semantics { contentDescription = saveDescription },
                ) { SaveButtonLabel(state) }
            }
        }
    }

    // Composed after the screen content. AlertDialog opens in its own dialog window, so it covers
    // the whole screen even though it is not inside OpaqueScreen.
    state.dialog?.let { dialog -> SettingsDialog(dialog, callbacks) }
}

/**
 * Shows a card for the local voice and one button whose action and label depend on the install
 * state.
 */
@Composable
private fun LisaVoiceCard(
    state: LisaVoiceUi,
    progress: Int?,
    onDownload: () -> Unit,
    onPreview: () -> Unit,
) {
    // A when used as an expression must cover every LisaVoiceUi value, so a new value will not
    // compile until it gets a text here. While downloading, a null progress shows as 0; for
    // example, progress 42 produces "… 42 %".
    val body = when (state) {
        LisaVoiceUi.READY -> "Installerad och verifierad. All uppläsning sker lokalt."
        LisaVoiceUi.MISSING -> "Valfri lokal neural röst, cirka 67 MB. Android/Samsung används tills den är installerad."
        LisaVoiceUi.CORRUPT -> "Installationen kunde inte verifieras och behöver hämtas om."
        LisaVoiceUi.DOWNLOADING -> "Hämtar och verifierar lokalt … ${progress ?: 0} %"
    }
    // The card title is a fixed string, while the body text changes with the state.
    InformationCard("Lisa · neural svenska", body)
    // Separates the card from the button below it.
    Spacer(Modifier.height(8.dp))
    // An installed voice is previewed; otherwise the button starts the download.
    Button(
        onClick = if (state == LisaVoiceUi.READY) onPreview else onDownload,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = state != LisaVoiceUi.DOWNLOADING,
    ) { Text(if (state == LisaVoiceUi.READY) "Provlyssna" else "Hämta Lisa") }
}

@Composable
private fun SettingsDialog(dialog: SettingsDialogUi, callbacks: SettingsCallbacks) {
    // Back presses and taps outside the dialog go to onDialogDismiss, the same callback as Avbryt
    // and Stäng. Choices dialogs have no confirm button; picking an entry calls
    // onDialogChoice directly.
    AlertDialog(
        onDismissRequest = callbacks.onDialogDismiss,
        title = { Text(text = dialog.title) },
        text = {
            when (dialog) {
                is SettingsDialogUi.Choices -> {
                    // The maximum height keeps a long option list scrolling inside the dialog body
                    // instead of growing the dialog.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Option ids are used as LazyColumn keys and must be unique within one
                        // dialog, because Compose throws on duplicate keys.
                        items(dialog.options, key = { option -> option.id }) { option ->
                            val onClick = remember(callbacks, option) { SettingsDialogChoiceAction(callbacks, option) }
                            // SettingsDialogChoiceLabel returns content that is called here with
                            // the button's RowScope as its receiver.
                            OutlinedButton(
                                onClick = onClick,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                content = { SettingsDialogChoiceLabel(option, dialog)(this) },
                            )
                        }
                    }
                }
                is SettingsDialogUi.TextInput -> {
                    // The field always shows dialog.value; typing only calls onDialogTextChanged,
                    // so new characters appear only once the state holder supplies a dialog with
                    // the updated value.
                    OutlinedTextField(
                        value = dialog.value,
                        onValueChange = callbacks.onDialogTextChanged,
                        label = { Text("Värde") },
                        singleLine = true,
                    )
                }
                is SettingsDialogUi.Information -> Text(dialog.message)
            }
        },
        confirmButton = {
            when (dialog) {
                is SettingsDialogUi.TextInput -> Button(onClick = callbacks.onDialogConfirm) { Text("Spara") }
                is SettingsDialogUi.Information -> Button(onClick = callbacks.onDialogDismiss) { Text("Stäng") }
                else -> {}
            }
        },
        dismissButton = {
            if (dialog !is SettingsDialogUi.Information) {
                // Information dialogs get no Avbryt button because their confirm slot already
                // holds a Stäng button that calls the same dismiss callback.
                OutlinedButton(onClick = callbacks.onDialogDismiss) { Text("Avbryt") }
            }
        },
    )
}

/**
 * Shows a close button and the screen title in one row above the list.
 */
@Composable
private fun SettingsHeader(onBack: () -> Unit) {
    val closeDescription = stringResource(R.string.settings_close)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The button shows the text Stäng, while its semantics carry the localized close
        // description for accessibility services.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.heightIn(min = 48.dp).semantics {
                contentDescription = closeDescription
            },
        ) { Text("Stäng") }
        // Marked as a heading so accessibility services can jump to it; section titles are marked
        // the same way.
        Text(
            stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineLarge,
            modifier = Modifier.semantics { heading() },
        )
    }
}

/**
 * Section title in the secondary colour, with extra top padding to separate it from the group
 * above.
 */
@Composable
private fun SettingsSection(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.secondary,
        modifier = Modifier.padding(top = 12.dp).semantics { heading() },
    )
}

/**
 * A tappable row showing a label above its current value, with a chevron at the end.
 */
@Composable
private fun SettingsValueRow(
    label: String,
    value: String,
    description: String,
    onClick: () -> Unit,
) {
    // The whole surface is the click target, at least 64 dp tall, and it carries the description
    // as its accessibility text.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight lets the label and value take all spare width, which pushes the chevron to
            // the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, style = MaterialTheme.typography.titleMedium)
            }
            Text("›", color = MaterialTheme.colorScheme.secondary)
        }
    }
}

/**
 * A row whose entire surface switches a Boolean setting.
 */
@Composable
private fun SettingsToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable on the surface makes the full row the touch target and reports the Switch role to
    // accessibility services.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp)
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // A null onCheckedChange makes the Switch display-only, so a tap is handled once by
            // the row's toggleable instead of also by the switch.
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}

/**
 * A card with a title and a muted body text, used both for the privacy notes and inside
 * LisaVoiceCard.
 */
@Composable
private fun InformationCard(title: String, body: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(5.dp))
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A full-width outlined button, at least 52 dp tall, that only calls its callback.
 */
@Composable
private fun SettingsActionRow(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
    ) { Text(label) }
}

/**
 * Only Paired uses data from the state, inserting deviceName into its text; WaitingForApproval and
 * Failed always show the same fixed text. As a when expression it must cover every PairingState
 * case.
 */
@Composable
private fun pairingLabel(state: PairingState): String = when (state) {
    PairingState.Unpaired -> stringResource(R.string.settings_pairing_unpaired)
    is PairingState.WaitingForApproval -> stringResource(R.string.settings_pairing_waiting)
    is PairingState.Paired -> stringResource(R.string.settings_pairing_paired, state.deviceName)
    is PairingState.Failed -> stringResource(R.string.settings_pairing_attention)
}

/**
 * Maps each SettingsFailure to its own string resource; because this is a when expression, a new
 * failure value will not compile until it gets a label here.
 */
@Composable
private fun settingsFailureLabel(failure: SettingsFailure): String = when (failure) {
    SettingsFailure.SAVE_FAILED -> stringResource(R.string.settings_failure_save)
    SettingsFailure.INVALID_SERVER -> stringResource(R.string.settings_failure_server)
    SettingsFailure.MODELS_UNAVAILABLE -> stringResource(R.string.settings_failure_models)
}
