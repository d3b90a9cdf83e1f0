/*
 * Top-level host state: which surface is showing, plus app, settings and pairing state carried
 * together.
 */
package tech.selrarel.sbassist.presentation

import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.presentation.settings.SettingsUiState

internal data class AssistantHostUiState(
    val surface: AssistantSurface,
    val app: AssistantAppUiState,
    val settings: SettingsUiState,
    val pairing: PairingState,
)
