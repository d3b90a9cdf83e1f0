package tech.selrarel.sbassist

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.selrarel.sbassist.adapters.inbound.AssistantIntents
import java.io.File

/**
 * The start command (README): runs the app in Robolectric, its host. Launches MainActivity with the intent given by
 * -Dlaunch.action (MAIN when none; ASSIST, VOICE_COMMAND, START_LISTENING, SEND with -Dlaunch.text, VIEW with
 * -Dlaunch.data), lets it settle, prints the text on the screen and saves a PNG of it under target/.
 * Surefire leaves this class out of the test run; `-Dtest=AppLauncher` selects it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val app = AppHarness(intent(System.getProperty("launch.action").orEmpty()))
        app.settle(40)
        println("Screen text:")
        app.texts().forEach { println("  $it") }
        val decor = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        app.close()
    }

    private fun intent(action: String): Intent {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        return when (action.uppercase()) {
            "", "MAIN" -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            "START_LISTENING" -> AssistantIntents.startListening(context)
            "ASSIST" -> Intent(Intent.ACTION_ASSIST)
            "VOICE_COMMAND" -> Intent(Intent.ACTION_VOICE_COMMAND)
            "SEND" -> Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, System.getProperty("launch.text").orEmpty())
            "VIEW" -> Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("launch.data").orEmpty()))
            else -> Intent(action)
        }.setClassName(context, MainActivity::class.java.name)
    }
}
