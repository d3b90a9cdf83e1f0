/*
 * Exposes the controller's assistant state to the UI as a flow of UI state and forwards user
 * events back to the controller. The mapping is seeded with the controller's current state, so
 * collectors get a value at once.
 */
package tech.selrarel.sbassist.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import tech.selrarel.sbassist.application.AssistantController
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.AssistantState

internal class AssistantViewModel(
    private val controller: AssistantController,
) : ViewModel() {
    val uiState: StateFlow<AssistantUiState> = controller.state
        .map { it.toAssistantUiState() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, controller.state.value.toAssistantUiState())

    fun dispatch(event: AssistantEvent) {
        controller.dispatch(event)
    }

    /** An edited transcript replaces the one under review; outside review it is dropped. */
    fun editTranscript(text: String) {
        // The state is read at the moment of the edit.
        val review = controller.currentState() as? AssistantState.Review ?: return
        // The edit carries the generation of the review it belongs to.
        controller.dispatch(AssistantEvent.ReviewEdited(review.generation, text))
    }
}
