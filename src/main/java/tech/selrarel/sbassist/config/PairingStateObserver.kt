/*
 * Copies each pairing state into the UI and rebuilds settings from the previous settings. When
 * paired, it switches to the app surface, retries a turn that failed over pairing and forces a
 * refresh; otherwise it drops remote adapters if the store reports no pairing.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.AssistantState
import tech.selrarel.sbassist.domain.assistant.FailureCategory
import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.presentation.AssistantSurface

internal class PairingStateObserver(private val viewModel: AssistantHostViewModel) {
    suspend operator fun invoke(state: PairingState) {
        viewModel.mutableUi.value = viewModel.mutableUi.value.copy(
            settings = viewModel.settingsUi(state, viewModel.mutableUi.value.settings),
            pairing = state,
        )
        if (state is PairingState.Paired) {
            viewModel.mutableUi.value = viewModel.mutableUi.value.copy(surface = AssistantSurface.APP)
            val current = viewModel.controller.currentState()
            // Only a failure with a pending turn and a pairing category is retried; any other
            // failure is left as it is.
            if (current is AssistantState.Failed &&
                current.pendingTurn != null &&
                current.category in setOf(
                    FailureCategory.PAIRING_REQUIRED,
                    FailureCategory.PAIRING_REVOKED,
                )
            ) {
                viewModel.controller.dispatch(AssistantEvent.Retry)
            }
            viewModel.refreshAll(true)
        } else if (!viewModel.pairing.isPaired()) {
            viewModel.clearRemoteAdapters()
        }
    }
}
