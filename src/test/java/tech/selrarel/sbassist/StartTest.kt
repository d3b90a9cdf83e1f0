package tech.selrarel.sbassist

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensAssistantScreenThroughAppGraph() {
        val app = AppHarness()
        println(app.texts())
        assertTrue(app.texts().toString(), app.texts().isNotEmpty())
        app.close()
    }
}
