/*
 * Holds at most one pending turn context and one PNG screenshot, with both fields guarded by one
 * lock so every method sees and changes them together. Producers call replace and
 * attachScreenshot. Readers can peek at counts, take a snapshot that leaves the store intact, or
 * consume, which builds the same snapshot and then empties the store. The screenshot becomes an
 * attachment only when a snapshot is built.
 */
package tech.selrarel.sbassist.context

import tech.selrarel.sbassist.domain.context.MobileAttachment
import tech.selrarel.sbassist.domain.context.MobileTurnContext

class AssistContextStore(private val maxScreenshotBytes: Int = 8 * 1024 * 1024) {
    private val lock = Any()
    private var context: MobileTurnContext? = null
    private var screenshot: ByteArray? = null

    fun replace(value: MobileTurnContext) {
        synchronized(lock) { context = value }
    }

    fun attachScreenshot(png: ByteArray) {
        synchronized(lock) {
            // An empty image, or one larger than the limit (8 MiB by default), sets the field to
            // null, so it also drops any screenshot attached earlier. An accepted image is copied.
            screenshot = png.takeIf { it.isNotEmpty() && it.size <= maxScreenshotBytes }?.copyOf()
        }
    }

    fun peek(): AssistContextAvailability? = synchronized(lock) {
        if (context == null && screenshot == null) return null
        AssistContextAvailability(context?.items?.size ?: 0, screenshot != null)
    }

    fun consume(includeScreenshot: Boolean): MobileTurnContext? = synchronized(lock) {
        // Both fields are cleared even when includeScreenshot is false, so a screenshot that was
        // not requested is discarded.
        snapshotLocked(includeScreenshot).also { context = null; screenshot = null }
    }

    fun snapshot(includeScreenshot: Boolean): MobileTurnContext? = synchronized(lock) {
        snapshotLocked(includeScreenshot)
    }

    private fun snapshotLocked(includeScreenshot: Boolean): MobileTurnContext? {
        val base = context
        val image = screenshot
        // Caller must hold lock. A stored screenshot alone yields a context with no items and one
        // attachment.
        if (base == null && (!includeScreenshot || image == null)) return null
        return MobileTurnContext(
            items = base?.items.orEmpty(),
            attachments = buildList {
                if (includeScreenshot && image != null) {
                    add(MobileAttachment.bytes(image, "image/png", "assist-screen.png"))
                }
            },
        )
    }

    fun clear() = synchronized(lock) { context = null; screenshot = null }

    companion object {
        val global = AssistContextStore()
    }
}
