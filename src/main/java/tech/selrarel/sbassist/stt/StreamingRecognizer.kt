package tech.selrarel.sbassist.stt

import java.util.concurrent.Executor
import tech.selrarel.sbassist.RecordedAudio

/**
 * Mic-thread-safe bridge from the bounded preview path to one worker thread.
 *
 * Only the newest captured window is retained while a decode is active. [offer]
 * performs no recognition work; decoding runs on [executor].
 */
internal class StreamingRecognizer(
    private val decoder: PreviewDecoder,
    private val executor: Executor,
    private val onPartial: (generation: Long, text: String) -> Unit,
) : AutoCloseable {
    private val lock = Any()

    private var activeGeneration: Long? = null
    private var draft: RecognitionDraft? = null
    private var pending: Request? = null
    private var draining = false

    fun start(generation: Long) {
        synchronized(lock) {
            activeGeneration = generation
            draft = RecognitionDraft.start(generation)
            pending = null
        }
    }

    fun offer(
        generation: Long,
        preview: PreviewAudio,
        atMs: Long,
    ) {
        val startDrain =
            synchronized(lock) {
                val active = activeGeneration
                if (active != generation) return
                // Replaces any undecoded request, so only the newest window is decoded and older
                // ones are dropped.
                pending = Request(generation, preview, atMs)
                // At most one drain loop runs. The flag is set here and cleared in drain, both
                // under the lock, so an offer either starts a loop or is picked up by the running
                // one.
                if (draining) {
                    false
                } else {
                    draining = true
                    true
                }
            }
        if (startDrain) {
            // Submitted outside the lock, so a same-thread executor never decodes while the mic
            // thread holds it.
            executor.execute(::drain)
        }
    }

    fun cancel(generation: Long) {
        synchronized(lock) {
            if (activeGeneration != generation) return
            activeGeneration = null
            pending = null
            draft = null
        }
        // Called outside the lock. A decode in progress is not awaited; its result fails the
        // generation check in drain.
        decoder.cancel()
    }

    private fun drain() {
        while (true) {
            val request =
                synchronized(lock) {
                    val next = pending
                    pending = null
                    // Clearing the flag in the same critical section that finds nothing pending
                    // means a racing offer cannot be stranded.
                    if (next == null) {
                        draining = false
                    }
                    next
                } ?: return

            val text =
                runCatching { decoder.decode(request.preview.audio) }
                    .getOrDefault("")
                    .trim()
            if (text.isEmpty()) continue

            // Fold the decode into the draft; report only a changed, non-blank partial.
            val visible =
                synchronized(lock) {
                    // Output of a cancelled or restarted request is dropped here.
                    if (activeGeneration != request.generation) return@synchronized null
                    val before = draft ?: return@synchronized null
                    val after =
                        reducePartial(
                            before,
                            RecognitionUpdate.Preview(
                                generation = request.generation,
                                text = text,
                                atMs = request.atMs,
                                coversFromStart = request.preview.coversFromStart,
                            ),
                        )
                    draft = after
                    after.partial.takeIf { it.isNotBlank() && it != before.partial }
                }
            if (visible != null) {
                // Runs on the executor thread and outside the lock.
                onPartial(request.generation, visible)
            }
        }
    }

    override fun close() {
        val generation = synchronized(lock) { activeGeneration }
        if (generation != null) {
            cancel(generation)
        }
    }

    private data class Request(
        val generation: Long,
        val preview: PreviewAudio,
        val atMs: Long,
    )
}

/**
 * Returns the trailing [windowMs] of [audio], or the whole recording when it is
 * no longer than that. [PreviewAudio.coversFromStart] tells whether the window
 * starts at the beginning of the recording. The window's byte count is rounded
 * down to whole 16-bit samples.
 */
internal fun previewWindow(
    audio: RecordedAudio,
    windowMs: Long,
): PreviewAudio {
    require(windowMs > 0L) { "windowMs must be positive" }
    // Two bytes per sample; the mask clears the low bit. Example: 11025 Hz and 100 ms give 2205
    // bytes, kept as 2204.
    val maxBytes =
        (audio.sampleRate * 2L * windowMs / 1000L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt() and 1.inv()
    if (audio.pcm16le.size <= maxBytes) {
        return PreviewAudio(audio, coversFromStart = true)
    }
    val start = audio.pcm16le.size - maxBytes
    return PreviewAudio(
        RecordedAudio(audio.pcm16le.copyOfRange(start, audio.pcm16le.size), audio.sampleRate),
        coversFromStart = false,
    )
}
