/*
 * Turns the system's assist data into a context snapshot and hands off to a separate listening
 * screen. Both assist callbacks funnel into collectAssist. It walks each window's view tree
 * depth-first, with caps on windows, children, depth and collected strings, then replaces the
 * global store's contents with the sanitized result. The screenshot callback adds a PNG to the
 * same store, and onShow starts the listening activity and hides the session right away.
 */
package tech.selrarel.sbassist

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.text.InputType
import java.io.ByteArrayOutputStream
import tech.selrarel.sbassist.adapters.inbound.AssistantIntents
import tech.selrarel.sbassist.context.AssistContextStore
import tech.selrarel.sbassist.context.ContextSanitizer

/**
 * Collects the window title, URL and visible text from the assist data into the
 * in-memory [AssistContextStore] (password fields and assist-blocked nodes are
 * skipped), attaches the screenshot if one is delivered, and launches the
 * listening screen via [AssistantIntents] when shown.
 */
class SbVoiceInteractionSession(context: Context) : VoiceInteractionSession(context) {
    /**
     * Bounds on the tree walk: with 12 windows only the first 8 are read, and at most 100 children
     * of any node are visited.
     */
    private companion object {
        private const val MAX_CHILDREN = 100
        private const val MAX_DEPTH = 30
        private const val MAX_TEXT_NODES = 200
        private const val MAX_WINDOWS = 8
    }

    /** Framework-preferred assist callback. */
    override fun onHandleAssist(state: AssistState) {
        collectAssist(state.assistStructure, state.assistContent)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION") // Legacy assist callback.
    override fun onHandleAssist(
        data: Bundle?,
        structure: AssistStructure?,
        content: AssistContent?,
    ) {
        collectAssist(structure, content)
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        if (screenshot == null) return
        val bytes = ByteArrayOutputStream().use { output ->
            if (!screenshot.compress(Bitmap.CompressFormat.PNG, 100, output)) return
            output.toByteArray()
        }
        AssistContextStore.global.attachScreenshot(bytes)
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Launch the listening screen, then close this session.
        val intent = AssistantIntents.startListening(context)
        // A failed launch is swallowed, so the session still hides.
        runCatching { context.startActivity(intent) }
        hide()
    }

    private fun collectAssist(structure: AssistStructure?, content: AssistContent?) {
        val textNodes = mutableListOf<String>()
        var title: String? = null
        structure?.let {
            val count = it.windowNodeCount.coerceAtMost(MAX_WINDOWS)
            for (index in 0 until count) {
                val window = it.getWindowNodeAt(index)
                // The first non-blank window title wins; the activity's class name is used only
                // when no window has one.
                if (title.isNullOrBlank()) title = window.title?.toString()
                collectVisibleText(window.rootViewNode, textNodes, 0)
            }
            if (title.isNullOrBlank()) title = it.activityComponent?.className
        }
        // A web URI is preferred; otherwise the content intent's data URI is used, or null.
        val url = content?.webUri?.toString() ?: content?.intent?.data?.toString()
        AssistContextStore.global.replace(
            ContextSanitizer.assist(title, url, textNodes),
        )
    }

    private fun collectVisibleText(
        node: AssistStructure.ViewNode,
        output: MutableList<String>,
        depth: Int,
    ) {
        // The root is depth 0, so nodes down to depth 30 are read; a blocked node also hides its
        // whole subtree.
        if (depth > MAX_DEPTH || output.size >= MAX_TEXT_NODES || node.isAssistBlocked) return
        if (!isPassword(node.inputType)) {
            node.text?.toString()?.takeIf { it.isNotBlank() }?.let(output::add)
            node.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let(output::add)
        }
        val childCount = node.childCount.coerceAtMost(MAX_CHILDREN)
        for (index in 0 until childCount) {
            // Rechecked for each child, so the walk stops as soon as the cap is reached.
            if (output.size >= MAX_TEXT_NODES) return
            collectVisibleText(node.getChildAt(index), output, depth + 1)
        }
    }

    private fun isPassword(inputType: Int): Boolean =
        when (inputType and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_NUMBER_VARIATION_PASSWORD,
            -> true
            else -> false
        }
}
