/*
 * Translates a raw intent action string into an InboundCommand through a single when expression,
 * with no other state involved.
 */
package tech.selrarel.sbassist.adapters.inbound

import android.content.Intent

/** Maps every supported Android/ASSIST/share/pairing entry point to a command. */
object InboundCommandRouter {
    fun route(action: String?): InboundCommand = when (action) {
        // A missing action and any unlisted action both yield Ignore.
        null -> InboundCommand.Ignore
        // All three listening entry points, including the app's own action, request the overlay.
        Intent.ACTION_ASSIST,
        Intent.ACTION_VOICE_COMMAND,
        AssistantIntents.ACTION_START_LISTENING -> InboundCommand.StartListening(overlay = true)
        Intent.ACTION_VIEW -> InboundCommand.OpenPairingReturn
        Intent.ACTION_SEND,
        Intent.ACTION_SEND_MULTIPLE -> InboundCommand.OpenSharedReview
        Intent.ACTION_MAIN -> InboundCommand.OpenApp
        else -> InboundCommand.Ignore
    }
}
