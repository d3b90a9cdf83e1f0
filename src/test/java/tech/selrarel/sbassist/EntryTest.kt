package tech.selrarel.sbassist

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.selrarel.sbassist.adapters.inbound.AssistantIntents

/** J1: the voice-interaction services start, the session opens MainActivity listening; ASSIST/VOICE_COMMAND listen too. */
@RunWith(RobolectricTestRunner::class)
class EntryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun listensFrom(intent: Intent) {
        val harness = AppHarness(intent.setClassName(app, MainActivity::class.java.name))
        harness.await { harness.hasText("Lyssnar") }
        harness.close()
    }

    @Test
    fun assistantSessionAndIntentsStartListening() {
        AppHarness.freshProcess()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AppHarness.silentRealTimeMicrophone()
        Robolectric.buildService(SbVoiceInteractionService::class.java).create().get().onReady()
        Robolectric.buildService(SbRecognitionService::class.java).create()
        val session = Robolectric.buildService(SbVoiceInteractionSessionService::class.java).create().get().onNewSession(null)
        shadowOf(session).create()
        session.onShow(null, 0)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AssistantIntents.ACTION_START_LISTENING, started.action)
        assertEquals(MainActivity::class.java.name, started.component?.className)
        listensFrom(started)
        listensFrom(Intent(Intent.ACTION_ASSIST))
    }
}
