package tech.selrarel.sbassist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import tech.selrarel.sbassist.config.AssistantHostViewModel
import tech.selrarel.sbassist.config.AppGraph
import tech.selrarel.sbassist.stubs.keystore.AndroidKeyStoreStandIn
import java.util.concurrent.TimeUnit

/**
 * Runs MainActivity as the app does: keystore stand-in registered, one AppGraph per (test) process.
 * Constructing one starts the app's process; within one test that is a restart over the stored data.
 */
class AppHarness(intent: Intent? = null) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        freshProcess()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    /** Runs the main looper; Robolectric draws no frames, so Compose's pending layout (lazy lists) is run here. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun settle(rounds: Int = 10) = repeat(rounds) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /** Waits (running the main looper) until [condition] holds, for background work such as network calls. */
    fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; screen: ${texts()}" }
            settle(1)
            Thread.sleep(20)
        }
    }

    /** Compose roots of every open window, the newest (dialogs, sheets) first, then the activity's. */
    private fun roots() =
        WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }.reversed().mapNotNull(::findRoot)

    private fun allNodes(merged: Boolean) = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    fun nodes(): List<SemanticsNode> = allNodes(merged = false)

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList<AnnotatedString>() }.map { it.text } +
            listOfNotNull(node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text) +
            node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
    }

    fun hasText(text: String) = texts().any { it.contains(text) }

    /** Clicks the first clickable node whose own text or description (or a child's) contains [label]. */
    fun click(label: String) {
        val all = allNodes(merged = true)
        val node = all.firstOrNull { n ->
            SemanticsActions.OnClick in n.config && (n.config.getOrElse(SemanticsProperties.Text) { emptyList() }
                .any { label in it.text } ||
                n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.any { label in it })
        } ?: error("no clickable '$label' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun typeInto(label: String, text: String) {
        val all = allNodes(merged = true)
        val node = all.firstOrNull { n -> SemanticsActions.SetText in n.config &&
            (n.config.getOrElse(SemanticsProperties.Text) { emptyList() } +
                listOfNotNull(n.config.getOrElseNullable(SemanticsProperties.EditableText) { null })).any { label in it.text } }
            ?: all.first { SemanticsActions.SetText in it.config }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** The activity's view model, as MainActivity gets it. */
    internal fun viewModel(): AssistantHostViewModel =
        ViewModelProvider(activity, graph().viewModelFactory)[AssistantHostViewModel::class.java]

    /** Ends the activity as a killed process would: its view model is left, never cleared. */
    fun kill() {
        Activity::class.java.getDeclaredField("mChangingConfigurations").apply { isAccessible = true }.setBoolean(activity, true)
        close()
    }

    fun close() {
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(0, Recomposer.runningRecomposers.value.size)
    }

    companion object {
        private var device: java.lang.ref.WeakReference<Context>? = null

        /**
         * A process start: registers the keystore and drops the previous AppGraph. Each test's new Robolectric
         * application is a new device (its keys are dropped); a restart within a test keeps them.
         */
        fun freshProcess() {
            AndroidKeyStoreStandIn.install()
            val app = ApplicationProvider.getApplicationContext<Context>()
            if (device?.get() !== app) {
                AndroidKeyStoreStandIn.clear()
                device = java.lang.ref.WeakReference(app)
            }
            AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }

        /** A silent microphone that delivers in real time, so listening lasts until the no-speech timeout. */
        fun silentRealTimeMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                size.also { Thread.sleep(size / 16L) }
        })

        internal fun graph(): AppGraph = AppGraph.get(ApplicationProvider.getApplicationContext())

        private fun findRoot(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
            return null
        }
    }
}
