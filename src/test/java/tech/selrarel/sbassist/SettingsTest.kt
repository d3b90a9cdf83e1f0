/*
 * Drives the settings screen through AppHarness clicks on visible Swedish labels, then checks two
 * things: what AndroidSettingsRepository has persisted and what a later screen shows. Each test
 * that needs a paired server calls AppHarness.freshProcess() and ServerHarness.pair() before it
 * builds its first AppHarness. Edits first go into a draft, and only the "Spara inställningarna"
 * click persists them, so stored values are read both before and after that click. The Lisa test
 * builds its harness without those two calls and sees the failures its own install and preview
 * code produce.
 */
package tech.selrarel.sbassist

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import tech.selrarel.sbassist.adapters.outbound.persistence.AndroidSettingsRepository
import tech.selrarel.sbassist.presentation.AssistantHostEvent

/** A tall screen, so every settings row is laid out without scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class SettingsTest {
    /**
     * Builds a new repository from the application context on every call, so it reads what has
     * been saved and not any draft the screen holds.
     */
    private fun stored() = AndroidSettingsRepository(ApplicationProvider.getApplicationContext<Context>()).load()

    /**
     * Asserts each text in turn, and the failure message lists every text on screen, so a failure
     * shows what was there instead.
     */
    private fun AppHarness.shows(vararg texts: String) = texts.forEach { assertTrue("$it in ${texts()}", hasText(it)) }

    @Test
    fun eachRowEditsTheDraftAndSaveStoresItAcrossARestart() {
        AppHarness.freshProcess()
        ServerHarness.pair()
        val app = AppHarness()
        app.click("Öppna inställningar")
        app.click("Välj leverantör")
        app.click("Claude")
        app.click("Välj modell")
        // The model list appears only after a wait, so the test waits for the model's label before
        // clicking it.
        app.await { app.hasText("Claude Echo Mini") }
        app.click("Claude Echo Mini")
        app.click("Välj resonemangsnivå")
        app.click("Låg")
        app.click("Välj taligenkänning")
        app.click("Second Brain Whisper")
        app.click("Välj röst")
        app.click("Second Brain · svensk")
        // Each of these three clicks flips a switch, and the stored list below shows speakAnswers
        // and followUp ending false and allowWhileLocked true.
        app.click("Läs upp svar")
        app.click("Lyssna efter följdfråga")
        app.click("Tillåt på låsskärmen")
        app.click("Spara inställningarna")
        app.await { app.hasText("Börja lyssna") }
        with(stored()) {
            // The expected list pairs by position with the stored fields, so one mismatch prints
            // the whole set in a single message.
            assertEquals(
                listOf("claude", "claude-echo-mini", "low", SttEngine.SERVER, "server", false, false, true),
                listOf(provider, model, effort, voice.sttEngine, ttsMode, speakAnswers, followUp, allowWhileLocked),
            )
        }
        // Saving with the lock-screen switch on is applied at once to the running activity's
        // show-when-locked flag.
        assertTrue(shadowOf(app.activity).showWhenLocked)
        app.close()

        // A second AppHarness, built after the first is closed, must show the saved choices and
        // the paired state from storage alone.
        val again = AppHarness()
        again.click("Öppna inställningar")
        again.shows("Claude", "claude-echo-mini", "Låg", "Second Brain Whisper", "Second Brain · svensk", "Parkopplad som")
        again.close()
    }

    @Test
    fun anInvalidOriginKeepsTheOldOneAndAnOriginChangeClearsThePairing() {
        AppHarness.freshProcess()
        ServerHarness.pair()
        val app = AppHarness()
        val conversation = AppHarness.graph().conversations.conversationId()
        app.click("Öppna inställningar")
        app.click("Ändra serveradress")
        // The dialog refuses an http origin and stays open, so the value can be typed again.
        app.typeInto("Värde", "http://other.example")
        app.click("Spara")
        app.shows("Ogiltig serveradress. Använd https://.")
        app.typeInto("Värde", "https://other.example")
        app.click("Spara")
        app.shows("https://other.example", "Parkopplad som")
        // Accepting the https origin changes only the draft, so storage still holds the paired
        // server's origin until the settings are saved.
        assertEquals(ServerHarness.server.origin, stored().serverOrigin)
        app.click("Spara inställningarna")
        app.await { app.hasText("Börja lyssna") }
        assertEquals("https://other.example", stored().serverOrigin)
        // Saving a new origin removes the stored token and starts a new conversation id, so
        // neither the old pairing nor the old conversation carries over to the other server.
        assertNull(AppHarness.graph().tokenStore.load())
        assertNotEquals(conversation, AppHarness.graph().conversations.conversationId())
        app.click("Öppna inställningar")
        app.shows("https://other.example", "Inte parkopplad")
        app.close()
    }

    /** The voice host (models.example) can't be reached here; the settings show the code's own outcome. */
    @Test
    fun lisaInstallFailsVisiblyAndPreviewTakesTheVoiceThatCanBeHad() {
        // This test makes no freshProcess or pair call, so the harness starts from whatever state
        // the runner leaves.
        val app = AppHarness()
        app.click("Öppna inställningar")
        app.click("Hämta Lisa")
        app.await { app.hasText("Lisa kunde inte installeras") }
        app.click("Stäng")
        app.shows("Valfri lokal neural röst", "Hämta Lisa")
        // The card offers preview only for an installed Lisa; the event is the same one it sends.
        app.click("Välj röst")
        app.click("Second Brain · svensk")
        app.viewModel().dispatch(AssistantHostEvent.PreviewVoice)
        app.await { app.hasText("Kunde inte provlyssna") }
        app.click("Stäng")
        app.click("Välj röst")
        app.click("Lisa neural")
        // With Lisa not installed, choosing it and previewing reaches the system TextToSpeech: an
        // engine instance appears and no preview failure is shown.
        app.viewModel().dispatch(AssistantHostEvent.PreviewVoice)
        app.await { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        assertFalse(app.hasText("Kunde inte provlyssna"))
        app.close()
    }
}
