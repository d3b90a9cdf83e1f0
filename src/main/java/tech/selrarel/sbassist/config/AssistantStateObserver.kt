package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.domain.assistant.AssistantState
import tech.selrarel.sbassist.domain.assistant.FailureCategory

internal class AssistantStateObserver(private val viewModel: AssistantHostViewModel) {
    suspend operator fun invoke(state: AssistantState) {
        // Clears local pairing only when the failure is a revocation and the store still reports
        // a pairing.
        if (state is AssistantState.Failed && state.category == FailureCategory.PAIRING_REVOKED && viewModel.pairing.isPaired()) {
            viewModel.clearRemoteAdapters()
            viewModel.pairing.revokeLocally()
        }
        viewModel.publishAssistant(state)
        viewModel.handleReviewState(state)
    }
}
