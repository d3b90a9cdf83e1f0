/*
 * Chooses the primary action from the assistant state alone, using the failure category,
 * recoverability and pending turn.
 */
package tech.selrarel.sbassist.application

import tech.selrarel.sbassist.domain.assistant.AssistantState
import tech.selrarel.sbassist.domain.assistant.FailureCategory

internal object AssistantPrimaryActionPolicy {
    /**
     * Only Failed states can change the action. A pairing failure opens pairing, and a recoverable
     * failure that still holds a pending turn offers a retry. Every other state, including an
     * unrecoverable failure or one without a pending turn, falls back to starting a new capture.
     */
    fun forState(state: AssistantState): AssistantPrimaryAction =
        if (state !is AssistantState.Failed) {
            AssistantPrimaryAction.START_CAPTURE
        } else if (
            state.category == FailureCategory.PAIRING_REQUIRED ||
            state.category == FailureCategory.PAIRING_REVOKED
        ) {
            AssistantPrimaryAction.OPEN_PAIRING
        } else if (state.recoverable && state.pendingTurn != null) {
            AssistantPrimaryAction.RETRY
        } else {
            AssistantPrimaryAction.START_CAPTURE
        }
}
