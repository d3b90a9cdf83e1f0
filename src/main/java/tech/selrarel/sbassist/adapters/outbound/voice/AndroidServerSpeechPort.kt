/*
 * Routes assistant speech either to a server-backed neural synthesis queue or to a fallback
 * SpeechPort, decided per generation. Partial snapshots are offered to the queue as they grow, and
 * speak finishes that generation and reports the outcome through emit. A concurrent set of
 * generations, shared by stream, speak and the queue callbacks, records which replies are on the
 * server path. Because each callback removes its generation before acting, only the first callback
 * to run emits an event, and after stop or close pending callbacks emit nothing.
 */
package tech.selrarel.sbassist.adapters.outbound.voice

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.ports.SpeechPort
import tech.selrarel.sbassist.tts.NeuralPcmPlayer
import tech.selrarel.sbassist.tts.StreamingNeuralSpeechQueue

internal class AndroidServerSpeechPort(
    private val enabled: () -> Boolean,
    private val source: ServerSpeechAudioSource,
    private val player: NeuralPcmPlayer,
    private val speed: () -> Float,
    private val followUp: () -> Boolean,
    private val onFollowUp: () -> Unit,
    private val fallback: SpeechPort,
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "sbassist-server-tts").apply { isDaemon = true }
        },
) : SpeechPort, AutoCloseable {
    // Concurrent because the queue callbacks may remove entries while stream or speak add them.
    private val serverGenerations: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    private val queue = StreamingNeuralSpeechQueue(
        synthesizer = ServerNeuralSentenceSynthesizer(source),
        player = player,
        executor = executor,
    )

    override fun stream(
        generation: Long,
        snapshot: SessionText,
        reset: Boolean,
    ) {
        // The enabled check runs on every snapshot, so a generation can start on the server path
        // mid-reply.
        if (!enabled()) {
            fallback.stream(generation, snapshot, reset)
            return
        }
        serverGenerations += generation
        queue.offer(generation, snapshot.value, speed())
    }

    override fun speak(
        generation: Long,
        text: SessionText,
        emit: (AssistantEvent) -> Unit,
    ) {
        // Generations already streamed to the server stay on the server path even if it was disabled since.
        if (generation in serverGenerations || enabled()) {
            serverGenerations += generation
            queue.finish(
                generation = generation,
                finalSnapshot = text.value,
                speed = speed(),
                onFirstAudio = {},
                onDone = {
                    if (serverGenerations.remove(generation)) {
                        // followUp is read once so that onFollowUp and the emitted resume flag
                        // always agree.
                        val resume = followUp()
                        if (resume) {
                            onFollowUp()
                        }
                        emit(AssistantEvent.SpeechCompleted(generation, resume))
                    }
                },
                onFailure = { playedAny ->
                    if (serverGenerations.remove(generation)) {
                        // Once part of the reply was played, the turn ends silently instead of
                        // speaking the whole text again through the fallback.
                        if (playedAny) {
                            emit(AssistantEvent.SpeechCompleted(generation, false))
                        } else {
                            // Nothing was played, so the fallback speaks the whole text and
                            // reports completion through the same emit.
                            fallback.speak(generation, text, emit)
                        }
                    }
                },
            )
            return
        }
        fallback.speak(generation, text, emit)
    }

    override fun stop() {
        // Clearing before cancelling means callbacks from cancelled work find no entry and stay
        // silent.
        serverGenerations.clear()
        queue.cancel()
        fallback.stop()
    }

    override fun close() {
        serverGenerations.clear()
        queue.close()
        // The executor is shut down only after the queue is closed.
        executor.shutdownNow()
    }
}
