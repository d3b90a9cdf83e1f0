/*
 * Routes assistant speech to an on-device neural voice when it is enabled and its model is ready,
 * and otherwise to the fallback SpeechPort. stream feeds partial text for a generation into a
 * lazily built StreamingNeuralSpeechQueue, and speak hands over the final text. The completion or
 * failure callbacks of speak either emit SpeechCompleted or fall back. neuralGenerations records
 * which generations are on the neural path. Removing an id lets at most one callback report for
 * it, and clearing the set in stop() or close() silences late callbacks.
 */
package tech.selrarel.sbassist.tts

import android.content.Context

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.ports.SpeechPort

class AndroidNeuralSpeechPort(
    context: Context,
    private val enabled: () -> Boolean,
    private val speed: () -> Float,
    private val onFirstAudio: () -> Unit,
    private val followUp: () -> Boolean,
    private val onFollowUp: () -> Unit,
    private val fallback: SpeechPort
) : SpeechPort, AutoCloseable {
    private val app = context.applicationContext
    private val modelManager = NeuralVoiceModelManager(app)
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sbassist-neural-tts").apply { isDaemon = true }
    }
    private val neuralGenerations = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Volatile because stop() and close() read it without the lock that queueOrNull holds.
     */
    @Volatile
    private var queue: StreamingNeuralSpeechQueue? = null

    override fun stream(generation: Long, snapshot: SessionText, reset: Boolean) {
        // When neural speech is off, partial text is dropped, and speak later gives the full text
        // to the fallback.
        if (!enabled()) return
        val activeQueue = queueOrNull() ?: return
        neuralGenerations += generation
        activeQueue.offer(generation, snapshot.value, speed()) {
            onFirstAudio()
        }
    }

    override fun speak(generation: Long, text: SessionText, emit: (AssistantEvent) -> Unit) {
        // A generation that already streamed stays neural even if enabled() has since turned
        // false.
        val activeQueue = if (generation in neuralGenerations || enabled()) {
            queueOrNull()
        } else {
            null
        }
        if (activeQueue == null) {
            fallback.speak(generation, text, emit)
            return
        }
        neuralGenerations += generation
        activeQueue.finish(
            generation,
            text.value,
            speed(),
            onFirstAudio = onFirstAudio,
            onDone = {
                val keepListening = followUp()
                if (keepListening) {
                    // Let the last output buffer drain before the microphone opens for the follow-up.
                    try {
                        Thread.sleep(FOLLOW_UP_ECHO_GUARD_MS)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
                if (neuralGenerations.remove(generation)) {
                    if (keepListening) onFollowUp()
                    emit(AssistantEvent.SpeechCompleted(generation, keepListening))
                }
            },
            onFailure = {
                if (neuralGenerations.remove(generation)) {
                    // A true flag reports completion without follow-up, while false replays the
                    // whole text through the fallback.
                    if (it) emit(AssistantEvent.SpeechCompleted(generation, false))
                    else fallback.speak(generation, text, emit)
                }
            }
        )
    }

    override fun stop() {
        neuralGenerations.clear()
        queue?.cancel()
        fallback.stop()
    }

    /**
     * Synchronized so that concurrent callers build one queue. Missing model paths or a failed
     * constructor return null without caching, so the build is retried on the next call.
     */
    @Synchronized
    private fun queueOrNull(): StreamingNeuralSpeechQueue? {
        queue?.let { return it }
        val paths = modelManager.ready() ?: return null
        return runCatching {
            StreamingNeuralSpeechQueue(
                SherpaNeuralSynthesizer(paths),
                AndroidFloatPcmPlayer(),
                executor
            )
        }.getOrNull()?.also { queue = it }
    }

    override fun close() {
        neuralGenerations.clear()
        queue?.close()
        queue = null
        // shutdownNow also interrupts a worker that is still running.
        executor.shutdownNow()
    }

    private companion object {
        const val FOLLOW_UP_ECHO_GUARD_MS = 300L
    }
}
