/*
 * Holds one immutable snapshot of the settings screen, covering pairing, server and model choices,
 * toggles, saving progress, any failure, voice status and an open dialog.
 */
package tech.selrarel.sbassist.presentation.settings

import tech.selrarel.sbassist.domain.assistant.PairingState

internal data class SettingsUiState(
    val pairing: PairingState,
    val serverOrigin: String,
    val provider: String,
    val model: String,
    val effort: String,
    val speechToText: String,
    val textToSpeech: String,
    val speakAnswers: Boolean = true,
    val followUp: Boolean = true,
    val allowWhileLocked: Boolean = false,
    val versionLabel: String = "1.1",
    val saving: Boolean = false,
    val failure: SettingsFailure? = null,
    val lisaVoice: LisaVoiceUi = LisaVoiceUi.MISSING,
    val lisaProgress: Int? = null,
    val dialog: SettingsDialogUi? = null,
)
