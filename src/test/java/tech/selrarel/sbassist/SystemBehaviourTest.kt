/*
 * Checks how MainActivity responds to system events: back presses, the keep-screen-on window flag,
 * showing over the lock screen and memory trim callbacks. The back test goes down one surface at a
 * time, through a settings dialog, the settings page, history, a conversation and its run
 * timeline. It expects each back press to close only the topmost surface until the activity
 * finishes. The second test ties the keep-on flag to listening, the lock-screen flag to the saved
 * setting, and trim levels to whether the LocalWhisperEngine instance is kept.
 */
package tech.selrarel.sbassist

import android.Manifest
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Intent
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.selrarel.sbassist.adapters.outbound.persistence.AndroidSettingsRepository

/** J20: back, keep awake, lock screen and memory trim. */
@RunWith(RobolectricTestRunner::class)
class SystemBehaviourTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Presses back; then [shown] is on the screen and [gone] is not. */
    private fun AppHarness.back(shown: String, gone: String) {
        // The press goes through the dispatcher, as a system back does, so any registered back
        // callbacks run; settle then lets the UI catch up before the check.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(texts().toString(), hasText(shown) && !hasText(gone))
    }

    @Test
    fun backClosesDialogSurfaceTimelineConversationDestinationThenFinishes() {
        AppHarness.freshProcess()
        ServerHarness.pair()
        // Spoken answers are turned off in storage before the activity starts, so the shared turn
        // runs with that setting already in place.
        AndroidSettingsRepository(app).run { save(load().copy(speakAnswers = false)) }
        val harness = AppHarness(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Anteckning")
            .setClassName(app, MainActivity::class.java.name))
        harness.click("Skicka")
        harness.await { harness.hasText("Ny konversation") }
        harness.click("Öppna inställningar")
        harness.click("Ändra serveradress")
        // The first back closes only the server-address dialog, and the settings page stays open.
        harness.back(shown = "Inställningar", gone = "Second Brain-server")
        harness.back(shown = "Öppna inställningar", gone = "Inställningar")

        harness.click("Historik")
        harness.await { harness.hasText("Codex · Klar") }
        harness.click("Hjälp mig med det här")
        harness.await { harness.hasText("Verktyg och aktivitet") }
        harness.click("Verktyg och aktivitet")
        // From the timeline, back steps to the conversation, then to history, then to the main
        // screen.
        harness.back(shown = "Tillbaka till historiken", gone = "Körtidslinje")
        harness.back(shown = "Sök", gone = "Tillbaka till historiken")
        harness.back(shown = "Öppna inställningar", gone = "Sök")
        // The main screen is the last surface, so only the press after it finishes the activity.
        assertFalse(harness.activity.isFinishing)
        harness.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(harness.activity.isFinishing)
        harness.close()
    }

    @Config(qualifiers = "h2400dp")
    @Test
    fun screenStaysOnWhileListeningLockScreenFollowsTheSettingTrimReleasesTheModel() {
        AppHarness.freshProcess()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AppHarness.silentRealTimeMicrophone()
        val harness = AppHarness()
        // Reads the FLAG_KEEP_SCREEN_ON bit from the window's current attributes on every call, so
        // each check sees the latest state.
        val keepOn = { harness.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertFalse(keepOn())
        harness.click("Börja lyssna")
        harness.await { harness.hasText("Lyssnar") }
        // The flag is set only while listening: it is absent before "Börja lyssna" and cleared
        // again after "Avbryt".
        assertTrue(keepOn())
        harness.click("Avbryt")
        harness.await { harness.hasText("Redo") }
        assertFalse(keepOn())

        assertFalse(shadowOf(harness.activity).showWhenLocked)
        harness.click("Öppna inställningar")
        harness.click("Tillåt på låsskärmen")
        harness.click("Spara")
        // The lock-screen flag follows the saved switch, so the test waits for it after saving.
        harness.await { shadowOf(harness.activity).showWhenLocked }

        val engine = LocalWhisperEngine.get(app)
        // A moderate trim keeps the same engine instance. A low trim makes get return a new one,
        // which shows the earlier instance was released.
        harness.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertSame(engine, LocalWhisperEngine.get(app))
        harness.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertNotSame(engine, LocalWhisperEngine.get(app))
        harness.close()
    }
}
