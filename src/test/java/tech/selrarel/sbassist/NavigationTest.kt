package tech.selrarel.sbassist

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun eachDestinationOpensFromTheAssistantScreenAndBackReturns() {
        val app = AppHarness()
        fun shows(vararg texts: String) = texts.forEach { assertTrue("$it in ${app.texts()}", app.hasText(it)) }
        fun backToAssistant() {
            app.activity.onBackPressedDispatcher.onBackPressed()
            app.settle()
            shows("Börja lyssna")
        }
        app.click("Historik")
        shows("Åtkomsten till historiken behöver förnyas.")
        backToAssistant()
        app.click("Verktyg")
        shows("Åtkomsten till verktygsstatus behöver förnyas.")
        backToAssistant()
        app.click("Öppna inställningar")
        shows("Inställningar", "Inte parkopplad")
        backToAssistant()
        app.click("Öppna inställningar")
        app.click("Hantera parkoppling")
        shows("Koppla telefonen till din Second Brain-server", "Parkoppla")
        backToAssistant()
        app.close()
    }
}
