/*
 * Builds the explicit intent that opens MainActivity with the app's own start-listening action,
 * which the router maps to an overlay listen.
 */
package tech.selrarel.sbassist.adapters.inbound

import android.content.Context
import android.content.Intent

import tech.selrarel.sbassist.MainActivity

object AssistantIntents {
    const val ACTION_START_LISTENING: String = "tech.selrarel.sbassist.action.START_LISTENING"

    fun startListening(context: Context): Intent =
        Intent(context, MainActivity::class.java).apply {
            action = ACTION_START_LISTENING
            // NEW_TASK allows launching from a non-activity context, and CLEAR_TOP removes
            // activities stacked above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
}
