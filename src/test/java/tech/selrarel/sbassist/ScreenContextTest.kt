package tech.selrarel.sbassist

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.graphics.Bitmap
import android.net.Uri
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** J10: what is on screen (assist data and screenshot) goes with the next spoken turn. */
@RunWith(RobolectricTestRunner::class)
class ScreenContextTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun assistDataAndScreenshotGoWithTheNextTurn() {
        AppHarness.freshProcess()
        ServerHarness.pair()
        ServerHarness.server.setTranscripts("Vad betyder det här", "ja")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each recording: a second of a loud tone (speech to the detector), then silence, in real time.
        val heard = java.util.WeakHashMap<Any, IntArray>()
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    val at = heard.getOrPut(record) { IntArray(1) }
                    for (i in 0 until size) a[offset + i] = if (at[0] + i < 16_000) (9000 * sin((at[0] + i) * 0.17)).toInt().toShort() else 0
                    at[0] += size
                    Thread.sleep(size / 16L)
                    return size
                }
            }
        }
        val foreground = Robolectric.buildActivity(Activity::class.java).setup().get()
        foreground.setContentView(LinearLayout(foreground).apply {
            addView(TextView(foreground).apply { text = "Faktura 4711" })
            addView(EditText(foreground).apply { setText("hemligt"); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
        })
        val session = Robolectric.buildService(SbVoiceInteractionSessionService::class.java).create().get().onNewSession(null)
        shadowOf(session).create()
        @Suppress("DEPRECATION")
        session.onHandleAssist(null, AssistStructure(foreground, false, 0), AssistContent().apply { webUri = Uri.parse("https://bank.example/faktura") })
        session.onHandleScreenshot(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        session.onShow(null, 0)

        val harness = AppHarness(shadowOf(app).nextStartedActivity)
        harness.await { harness.hasText("Vad betyder det här") }
        // The read-back needs a TTS engine, which Robolectric does not start; the user corrects the text and sends.
        harness.typeInto("Granska transkriberingen", "Vad betyder det här?")
        harness.await { harness.hasText("Kontrollera innan du skickar") }
        harness.click("Skicka")
        harness.await { harness.hasText("Svar via") }
        assertTrue(harness.texts().toString(), harness.hasText("Länken är https://bank.example/faktura"))
        // The window's title and its text without the password field ("Faktura 4711"), and the screenshot.
        assertTrue(harness.texts().toString(), harness.hasText("Skärmen heter \"tech.selrarel.sbassist/android.app.Activity\""))
        assertTrue(harness.texts().toString(), harness.hasText("Texten du skickade med har 12 tecken"))
        assertTrue(harness.texts().toString(), harness.hasText("assist-screen.png ("))
        harness.close()
    }
}
