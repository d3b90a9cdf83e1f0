package tech.selrarel.sbassist

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.selrarel.sbassist.adapters.outbound.persistence.AndroidSettingsRepository

/** J12: "Ny konversation" clears the conversation; the next turn starts a new conversation id on the server. */
@RunWith(RobolectricTestRunner::class)
class NewConversationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun ask(app: AppHarness, text: String) {
        app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            .setClassName(context, MainActivity::class.java.name))
        app.await { app.hasText("Kontrollera innan du skickar") }
        app.click("Skicka")
        app.await { app.hasText("Ny konversation") }
    }

    @Test
    fun newConversationStartsAFreshConversation() {
        AppHarness.freshProcess()
        ServerHarness.pair()
        AndroidSettingsRepository(context).run { save(load().copy(speakAnswers = false)) } // the turns end Completed
        val app = AppHarness()
        ask(app, "Första")
        ask(app, "Andra")
        app.await { app.hasText("Samtalet har 1 tidigare fråga") }
        val first = AppHarness.graph().conversations.conversationId()
        app.click("Ny konversation")
        assertNotEquals(first, AppHarness.graph().conversations.conversationId())
        ask(app, "Tredje")
        assertFalse(app.texts().toString(), app.hasText("tidigare fråga"))
        app.close()
    }
}
