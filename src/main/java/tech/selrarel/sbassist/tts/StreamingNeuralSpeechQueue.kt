package tech.selrarel.sbassist.tts

import java.io.Closeable
import java.util.concurrent.Executor
import kotlin.collections.ArrayDeque
import tech.selrarel.sbassist.StreamingSentenceBuffer

/**
 * Builds neural speech from the model's partial stream without waiting for the
 * complete answer. Sentences are synthesized and played one at a time on the
 * executor; a stale generation never reaches either stage.
 */
internal class StreamingNeuralSpeechQueue(
    private val synthesizer: NeuralSentenceSynthesizer,
    private val player: NeuralPcmPlayer,
    private val executor: Executor,
) : Closeable {
    private val lock = Any()
    // Held around each synthesis, so close() releases the engine only once none is running.
    private val synthesisLock = Any()
    private var session: Session? = null
    private var scheduled = false
    private var closed = false
    /**
     * Offers at or below this generation, and finishes below it, are ignored; a finish for it
     * speaks that generation's next utterance (a reply after its read-back). It only moves upward
     * through maxOf.
     */
    private var closedThroughGeneration = Long.MIN_VALUE

    fun offer(
        generation: Long,
        snapshot: String,
        speed: Float = 1f,
        onFirstAudio: () -> Unit = {},
    ) {
        if (snapshot.isBlank()) return
        val currentChanged: Boolean
        synchronized(lock) {
            if (closed || generation <= closedThroughGeneration) return
            currentChanged = session?.generation != generation
            if (currentChanged) {
                // Speed is clamped and fixed per generation: 2f becomes 1.25f, and a later speed
                // for the same generation is ignored.
                session = Session(generation, speed.coerceIn(0.75f, 1.25f), onFirstAudio)
            }
            val active = checkNotNull(session)
            // The latest caller's callback wins until first audio has fired; after that it never
            // fires again.
            if (!active.firstAudio) active.onFirstAudio = onFirstAudio
            val update = active.buffer.offer(snapshot)
            // A reset means earlier sentences no longer match the snapshot, so unspoken ones are
            // dropped.
            if (update.reset) active.pending.clear()
            active.pending.addAll(update.sentences)
            // Called inside the lock, before the drain can take a sentence of the new generation.
            if (currentChanged) {
                // A new generation invalidates the sentence currently being
                // synthesized/played; clear both stages.
                synthesizer.cancel()
                player.stop()
            }
        }
        scheduleDrain()
    }

    fun finish(
        generation: Long,
        finalSnapshot: String,
        speed: Float,
        onFirstAudio: () -> Unit,
        onDone: () -> Unit,
        onFailure: (Boolean) -> Unit = { onDone() },
    ) {
        val currentChanged: Boolean
        synchronized(lock) {
            if (closed || generation < closedThroughGeneration) return
            currentChanged = session?.generation != generation
            if (currentChanged) {
                session = Session(generation, speed.coerceIn(0.75f, 1.25f), onFirstAudio)
            }
            val active = checkNotNull(session)
            if (!active.firstAudio) active.onFirstAudio = onFirstAudio
            if (finalSnapshot.isNotBlank()) {
                val update = active.buffer.offer(finalSnapshot)
                if (update.reset) active.pending.clear()
                active.pending.addAll(update.sentences)
            }
            active.pending.addAll(active.buffer.finish())
            active.finishing = true
            active.onDone = onDone
            active.onFailure = onFailure
            if (currentChanged) {
                synthesizer.cancel()
                player.stop()
            }
        }
        scheduleDrain()
    }

    fun cancel() {
        synchronized(lock) {
            // Stale offers for the cancelled generation are then rejected.
            session?.generation?.let { closedThroughGeneration = maxOf(closedThroughGeneration, it) }
            // scheduled stays: a running drain finds no session and clears it, so a second drain
            // never starts beside it.
            session = null
        }
        synthesizer.cancel()
        player.stop()
    }

    private fun scheduleDrain() {
        val start = synchronized(lock) {
            if (closed || scheduled || session == null) false else {
                scheduled = true
                true
            }
        }
        // The scheduled flag keeps a single drain running per queue.
        if (start) executor.execute(::drain)
    }

    private fun drain() {
        while (true) {
            var completion: (() -> Unit)? = null
            val next = synchronized(lock) {
                // Returning from inside the lock still clears scheduled, so a later offer restarts
                // draining.
                val active = session ?: run { scheduled = false; return }
                active.pending.removeFirstOrNull()?.let { Triple(active.generation, it, active.speed) }
                    ?: run {
                        scheduled = false
                        // A session ends only when finish was called and its queue is empty;
                        // otherwise drain idles until the next offer.
                        val done = active.onDone.takeIf { active.finishing }
                        if (done != null) {
                            closedThroughGeneration = maxOf(closedThroughGeneration, active.generation)
                            session = null
                        }
                        completion = done
                        return@run null
                    }
            }
            if (next == null) {
                // Callbacks run outside the lock so they may call back into this queue.
                completion?.invoke()
                return
            }
            val (generation, sentence, speed) = next

            // Re-checked under the lock so synthesis and playback can stop once superseded or
            // closed.
            val active = { synchronized(lock) { session?.generation == generation && !closed } }
            val pcm = runCatching { synchronized(synthesisLock) { synthesizer.synthesize(sentence, speed, active) } }.getOrNull()
            if (pcm == null || pcm.samples.isEmpty()) {
                // Synthesis produced nothing: end the session and report failure.
                val failure = synchronized(lock) {
                    val current = session
                    // A result for an older generation is discarded without reporting failure, and
                    // the drain goes on with the current session.
                    if (current == null || current.generation != generation) null else {
                        val onFailure = current.onFailure
                        val playedAny = current.playedAny
                        closedThroughGeneration = maxOf(closedThroughGeneration, generation)
                        session = null
                        scheduled = false
                        // The failure callback receives whether any sentence of this generation
                        // was played.
                        onFailure?.let { callback -> { callback(playedAny) } } ?: {}
                    }
                } ?: continue
                failure()
                return
            }
            val callback = synchronized(lock) {
                val active = session?.takeIf { it.generation == generation }
                if (active != null && !active.firstAudio) {
                    active.firstAudio = true
                    active.onFirstAudio
                } else null
            }
            callback?.invoke()
            // Samples are zeroed even if playback throws.
            val played = try { player.play(pcm, active) } finally { pcm.samples.fill(0f) }
            if (played) synchronized(lock) { session?.takeIf { it.generation == generation }?.playedAny = true }
            // A false result after the generation was superseded counts as cancellation, not
            // failure.
            if (!played && active()) {
                val failure = synchronized(lock) {
                    val current = session
                    if (current == null || current.generation != generation) null else {
                        val onFailure = current.onFailure
                        val playedAny = current.playedAny
                        closedThroughGeneration = maxOf(closedThroughGeneration, generation)
                        session = null
                        scheduled = false
                        onFailure?.let { callback -> { callback(playedAny) } } ?: {}
                    }
                } ?: continue
                failure()
                return
            }
        }
    }

    override fun close() {
        // Set first so active() turns false and new offers are rejected during teardown.
        synchronized(lock) { closed = true }
        cancel()
        synchronized(synthesisLock) { synthesizer.close() }
        player.close()
    }

    private class Session(
        val generation: Long,
        val speed: Float,
        var onFirstAudio: () -> Unit,
    ) {
        val buffer = StreamingSentenceBuffer()
        val pending = ArrayDeque<String>()
        var finishing = false
        var firstAudio = false
        var onDone: (() -> Unit)? = null
        var onFailure: ((Boolean) -> Unit)? = null
        var playedAny = false
    }
}
