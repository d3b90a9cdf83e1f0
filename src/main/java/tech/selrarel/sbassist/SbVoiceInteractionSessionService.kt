/*
 * Gives the framework a new SbVoiceInteractionSession for each session request; the args bundle is
 * not passed on.
 */
package tech.selrarel.sbassist

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class SbVoiceInteractionSessionService : VoiceInteractionSessionService() {

    override fun onNewSession(args: Bundle?): VoiceInteractionSession =
        SbVoiceInteractionSession(this)
}
