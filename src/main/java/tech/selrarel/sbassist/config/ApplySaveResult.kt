/*
 * Finishes a settings save on the main thread. On success, the persisted settings become both the
 * saved and the draft copy. Lock-screen visibility and the interaction mode are updated, and the
 * app surface is shown again.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.adapters.outbound.persistence.AssistantSettings
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.presentation.AssistantSurface
import tech.selrarel.sbassist.presentation.settings.SettingsFailure

// Applies the persisted settings on success or reports the save failure;
// the chat is always resumed after an attempted origin change.
internal fun AssistantHostViewModel.applySaveResult(
    result: Result<AssistantSettings>,
    originChangeAttempted: Boolean,
    boundaryPrepared: Boolean,
) {
    try {
        result.onSuccess { settings ->
            savedSettings = settings
            draftSettings = settings
            mutableShowOverKeyguard.value =
                KeyguardVisibilityPolicy.canShow(settings.allowWhileLocked)
            mutableUi.value = mutableUi.value.copy(
                settings = mutableUi.value.settings.afterSuccessfulSave(),
            )
            // The adapters are dropped and pairing is pointed at the new origin only when the
            // origin boundary was prepared.
            if (boundaryPrepared) {
                clearRemoteAdapters()
                pairing.configure(settings.serverOrigin)
            }
            controller.dispatch(AssistantEvent.ModeSelected(settings.interactionMode))
            publishSettings()
            mutableUi.value = mutableUi.value.copy(surface = AssistantSurface.APP)
        }
        result.onFailure {
            // A failed save after an attempted origin change leaves pairing revoked locally and
            // the remote adapters cleared.
            if (originChangeAttempted) {
                clearRemoteAdapters()
                pairing.revokeLocally()
            }
            // saveSettings then overwrites this failure with INVALID_SERVER when the exception is
            // an IllegalArgumentException.
            mutableUi.value = mutableUi.value.copy(
                settings = mutableUi.value.settings.copy(
                    saving = false,
                    failure = SettingsFailure.SAVE_FAILED,
                ),
            )
        }
    } finally {
        if (originChangeAttempted) chat.resumeAfterOriginChange()
    }
}
