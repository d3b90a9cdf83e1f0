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
fun SettingsScreen(
    state: SettingsUiState,
    callbacks: SettingsCallbacks,
    modifier: Modifier = Modifier,
) {
    // stringResource is composable and cannot be called inside a semantics block, so the
    // description is resolved here and captured by the lambda below.
    val saveDescription = stringResource(R.string.settings_save_description)
    OpaqueScreen(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
        ) {
            SettingsHeader(callbacks.onBack)
            // weight(1f) gives the list all height left between the header and the save bar. The
            // list scrolls while both of those stay fixed.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { SettingsSection("Anslutning") }
                item {
                    SettingsValueRow(
                        label = "Server-URL",
                        value = state.baseUrl,
                        description = "Klicka för att redigera Server-URL",
                        onClick = callbacks.onEditBaseUrl,
                    )
                }
                item {
                    SettingsValueRow(
                        label = "Pairing",
                        value = pairingLabel(state.pairingState),
                        description = "Klicka för att hantera pairing",
                        onClick = callbacks.onPair,
                    )
                }

                item { SettingsSection("Session") }
                item {
                    SettingsValueRow(
                        label = "Klientbeteende",
                        value = state.clientConfigurationJson,
                        description = "Klicka för att redigera klientbeteende",
                        onClick = callbacks.onEditClientConfiguration,
                    )
                }
                item {
                    SettingsValueRow(
                        label = "Default session context",
                        value = state.defaultSessionContextJson,
                        description = "Klicka för att redigera default session context",
                        onClick = callbacks.onEditDefaultContext,
                    )
                }
                item {
                    SettingsToggleRow(
                        label = "Spara konversationer tillfälligt",
                        checked = state.remoteTemporaryEnabled,
                        onCheckedChange = callbacks.onTemporaryChanged,
                    )
                }

                item { SettingsSection("Modell") }
                // A blank model id is shown as "Servern väljer" instead of an empty value line.
                item {
                    SettingsValueRow(
                        label = "Default-modell",
                        value = state.selectedModelId.ifBlank { "Servern väljer" },
                        description = "Klicka för att ändra default-modell",
                        onClick = callbacks.onEditModel,
                    )
                }
                item {
                    // The enum constant's name is lowercased for display, so renaming a
                    // SelectedEffort constant changes the visible text.
                    SettingsValueRow(
                        label = "Default effort",
                        value = state.selectedEffort.name.lowercase(),
                        description = "Klicka för att ändra default effort",
                        onClick = callbacks.onEditEffort,
                    )
                }
                item {
                    LisaVoiceCard(
                        state.lisaVoice,
                        state.lisaDownloadProgress,
                        callbacks.onDownloadLisa,
                        callbacks.onPreviewLisa,
                    )
                }
                item {
                    SettingsToggleRow(
                        "Starta wake word vid boot efter användarskärmen är upplåst",
                        state.bootEnabled,
                        callbacks.onBootWakeChanged,
                    )
                }
                item { SettingsToggleRow("Starta om efter uppdatering", state.packageReplacedEnabled, callbacks.onPackageReplacedWakeChanged) }
                item { Text("Om starten misslyckas visas ett Retry. Om plattformen blockar kontextberoende start visas Öppna App.") }
                item { Text("SB Assist visar ingen permanent notification. Under svar visas görs istället en ljudsignal.") }

                item { SettingsSection("Data") }
                // The token itself is never shown here, only whether one is configured.
                item {
                    SettingsValueRow(
                        label = "Export bearer token",
                        value = if (state.tokenConfigured) "Konfigurerad" else "Saknas",
                        description = "Klicka för att ändra export bearer token",
                        onClick = callbacks.onEditToken,
                    )
                }
                item { Text("Tokenet lagras i Keystore-stödda EncryptedSharedPreferences och döljs efter sparning.") }
                item {
                    SettingsActionRow("Exportera konversationer") {
                        callbacks.onExport(ConversationScope.NON_TEMPORARY)
                    }
                }
                item { SettingsActionRow("Exportera inklusive temporära") { callbacks.onExport(ConversationScope.INCLUDE_TEMPORARY) } }
                item { SettingsActionRow("Exportera temporära") { callbacks.onExport(ConversationScope.TEMPORARY_ONLY) } }
                // A wake diagnostic, when present, replaces the fixed-language note instead of
                // being shown next to it.
                item { Text(state.primaryWakeDiagnostic ?: "Wake-språket är fast på svenska och kan inte ändras.") }

                // The failure line is added only while state.failure is non-null, so no empty item
                // takes up list space.
                state.failure?.let { item { Text(settingsFailureLabel(it)) } }
            }
            // imePadding lifts the save bar above the soft keyboard, so Spara stays reachable
            // while a text dialog or field has focus.
            Surface(
                modifier = Modifier.fillMaxWidth().imePadding(),
                tonalElevation = 6.dp,
                shadowElevation = 6.dp,
            ) {
                // Saving is gated only by state.canSave; this screen does no validation of its
                // own.
                Button(
                    onClick = callbacks.onSave,
                    enabled = state.canSave,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)
                        .heightIn(min = 52.dp)
                        .semantics { contentDescription = saveDescription },
                ) { Text("Spara") }
            }
        }
    }

    // AlertDialog opens in its own window, so this call can sit after OpaqueScreen without being
    // clipped or covered by it. A null dialog means none is shown.
    state.dialog?.let { dialog -> SettingsDialog(dialog, callbacks) }
}

@Composable
private fun LisaVoiceCard(
    state: LisaVoiceUi,
    progress: Int?,
    onDownload: () -> Unit,
    onPreview: () -> Unit,
) {
    // Every LisaVoiceUi value must map to a body text here. The button below also depends on these
    // states: READY previews, DOWNLOADING is disabled, and every other state downloads.
    val body = when (state) {
        LisaVoiceUi.READY -> "Installerad och verifierad. All uppläsning sker lokalt."
        LisaVoiceUi.MISSING -> "Valfri lokal neural röst, cirka 67 MB. Android/Samsung används tills den är installerad."
        LisaVoiceUi.CORRUPT -> "Installationen kunde inte verifieras och behöver hämtas om."
        // A null progress value is shown as 0 %.
        LisaVoiceUi.DOWNLOADING -> "Hämtar och verifierar lokalt … ${progress ?: 0} %"
    }
    InformationCard("Lisa · neural svenska", body)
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
    // onDialogChoiceSelected directly.
    AlertDialog(
        onDismissRequest = callbacks.onDialogDismiss,
        title = { Text(text = dialog.title) },
        text = {
            when (dialog) {
                is SettingsDialogUi.Choices -> {
                    // The height cap keeps a long choice list scrolling inside the dialog instead
                    // of pushing the dialog past the screen.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        val options = dialog.options
                        // Option ids are used as LazyColumn keys and must be unique within one
                        // dialog, because Compose throws on duplicate keys. The index sent back to
                        // onDialogChoiceSelected is the option's position in dialog.options, not
                        // its id.
                        items(options, key = { option -> option.id }) { option ->
                            val index = options.indexOf(option)
                            // Only the entry at selectedIndex is announced as a radio button, and
                            // it is also the only one drawn in primaryContainer. Every other entry
                            // is announced as a plain button.
                            val role = if (index == dialog.selectedIndex) Role.RadioButton else Role.Button
                            Surface(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                    .clickable(role = role) { callbacks.onDialogChoiceSelected(index) },
                                shape = MaterialTheme.shapes.small,
                                color = if (index == dialog.selectedIndex) {
                                    MaterialTheme.colorScheme.primaryContainer
                                } else {
                                    MaterialTheme.colorScheme.surfaceVariant
                                },
                            ) { Text(option.title, modifier = Modifier.padding(12.dp)) }
                        }
                    }
                }
                is SettingsDialogUi.TextInput -> {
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
                // Information dialogs show only Stäng as their confirm button, so they get no
                // separate cancel button.
                OutlinedButton(onClick = callbacks.onDialogDismiss) { Text("Avbryt") }
            }
        },
    )
}

@Composable
private fun SettingsHeader(onBack: () -> Unit) {
    // Resolved outside the semantics lambda for the same reason as the save description:
    // stringResource is composable.
    val closeDescription = stringResource(R.string.settings_close)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.heightIn(min = 48.dp).semantics {
                contentDescription = closeDescription
            },
        ) { Text("Stäng") }
        Text(
            stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineLarge,
            modifier = Modifier.semantics { heading() },
        )
    }
}

@Composable
private fun SettingsSection(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.secondary,
        modifier = Modifier.padding(top = 12.dp).semantics { heading() },
    )
}

@Composable
private fun SettingsValueRow(
    label: String,
    value: String,
    description: String,
    onClick: () -> Unit,
) {
    // The description is set on the whole clickable surface, so screen readers announce the edit
    // action for the row.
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
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, style = MaterialTheme.typography.titleMedium)
            }
            Text("›", color = MaterialTheme.colorScheme.secondary)
        }
    }
}

@Composable
private fun SettingsToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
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
            // The Switch gets no handler on purpose, so the row's toggleable is the only click and
            // focus target. Giving it its own handler would add a second target and a single tap
            // could fire onCheckedChange twice.
            Switch(checked = checked, onCheckedChange = null)
        }
    }
}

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

@Composable
private fun SettingsActionRow(label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
    ) { Text(label) }
}

@Composable
private fun pairingLabel(state: PairingState): String = when (state) {
    PairingState.Unpaired -> stringResource(R.string.settings_pairing_unpaired)
    is PairingState.WaitingForApproval -> stringResource(R.string.settings_pairing_waiting)
    is PairingState.Paired -> stringResource(R.string.settings_pairing_paired, state.deviceName)
    is PairingState.Failed -> stringResource(R.string.settings_pairing_attention)
}

@Composable
private fun settingsFailureLabel(failure: SettingsFailure): String = when (failure) {
    SettingsFailure.SAVE_FAILED -> stringResource(R.string.settings_failure_save)
    SettingsFailure.INVALID_SERVER -> stringResource(R.string.settings_failure_server)
    SettingsFailure.MODELS_UNAVAILABLE -> stringResource(R.string.settings_failure_models)
}
