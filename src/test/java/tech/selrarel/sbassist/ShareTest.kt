/*
 * Shares content into MainActivity and checks the reply the paired server gives to that turn.
 * image registers a content URI whose stream holds a given number of bytes. share starts a fresh
 * process and pairs, launches the activity with the intent, waits for the review, presses Send and
 * waits until an answer shows. Each test then reads the reply, which echoes the byte size of each
 * attachment that arrived and facts about the shared text.
 */
package tech.selrarel.sbassist

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/** J9: text and images shared into the app open the shared review; sending carries them as the turn's context. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every byte is 7, so only the size tells the images apart: size 1234 gives a 1234-byte
     * stream.
     */
    private fun image(name: String, size: Int): Uri = Uri.parse("content://gallery.test/$name").also { uri ->
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(size) { 7 }) }
    }

    private fun share(intent: Intent): AppHarness {
        AppHarness.freshProcess()
        ServerHarness.pair()
        // setClassName sends the share intent straight to MainActivity without any intent
        // resolution.
        val app = AppHarness(intent.setClassName(context, MainActivity::class.java.name))
        app.await { app.hasText("Kontrollera innan du skickar") }
        app.click("Skicka")
        app.await { app.hasText("Svar via") }
        return app
    }

    @Test
    fun sendSharesTextAndImageAsTheTurnsContext() {
        val app = share(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "Kvitto från i går")
            .putExtra(Intent.EXTRA_STREAM, image("kvitto.png", 1234)))
        assertTrue(app.texts().toString(), app.hasText("(1234 byte) kom fram"))
        // "Kvitto från i går" has 17 characters: 6, a space, 4, a space, 1, a space and 3, with å
        // counted as one character.
        assertTrue(app.texts().toString(), app.hasText("Texten du skickade med har 17 tecken"))
        app.close()
    }

    @Test
    fun sendMultipleUploadsEachImage() {
        val app = share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(image("a.jpg", 100), image("b.jpg", 200))))
        // Uploads are named shared-1 and shared-2 in the order of the stream list, so the 100-byte
        // a.jpg becomes shared-1 and the 200-byte b.jpg becomes shared-2.
        assertTrue(app.texts().toString(), app.hasText("shared-2.jpg (200 byte) kom fram"))
        assertTrue(app.texts().toString(), app.hasText("shared-1.jpg (100 byte) kom fram"))
        app.close()
    }

    @Test
    fun refusedTypeDropsTheAttachmentAndKeepsTheText() {
        val app = share(Intent(Intent.ACTION_SEND).setType("image/*")
            .putExtra(Intent.EXTRA_TEXT, "https://example.org/a")
            .putExtra(Intent.EXTRA_STREAM, image("c.gif", 50)))
        assertTrue(app.texts().toString(), app.hasText("Länken är https://example.org/a"))
        assertFalse(app.texts().toString(), app.hasText("Bilagan"))
        app.close()
    }
}
