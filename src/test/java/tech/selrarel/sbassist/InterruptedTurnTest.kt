package tech.selrarel.sbassist

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.selrarel.sbassist.pending.EncryptedPendingTurnStore

/** J11: a turn cut off mid-stream is kept, and can be retried, resumed (by a share or after a restart), or discarded. */
@RunWith(RobolectricTestRunner::class)
class InterruptedTurnTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Mötesanteckningar")
        .setClassName(context, MainActivity::class.java.name)

    private fun cutTurn(app: AppHarness) {
        ServerHarness.server.cutStreams(1)
        app.controller.newIntent(share)
        app.await { app.hasText("Kontrollera innan du skickar") }
        app.click("Skicka")
        app.await { app.hasText("Försök igen") && app.hasText("Kasta") }
    }

    /** The whole reply has come (the streaming states are over). */
    private fun answered(app: AppHarness) =
        app.await { app.hasText("Svar via") && !app.hasText("Agenten jobbar") && !app.hasText("Läser upp medan") }

    @Test
    fun interruptedTurnIsRetriedResumedAfterRestartOrDiscarded() {
        AppHarness.freshProcess()
        ServerHarness.pair()
        var app = AppHarness()
        cutTurn(app)
        app.click("Försök igen")
        answered(app)

        cutTurn(app) // a share while a turn is kept resumes that turn instead
        app.controller.newIntent(share)
        answered(app)

        cutTurn(app)
        app.kill()
        app = AppHarness()
        answered(app)

        cutTurn(app)
        app.click("Kasta")
        app.kill()
        assertNull(EncryptedPendingTurnStore.create(context).load())
        app = AppHarness()
        assertTrue(app.texts().toString(), app.hasText("Redo"))
        app.close()
    }
}
