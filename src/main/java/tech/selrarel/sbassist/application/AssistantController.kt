/*
 * Runs every assistant event through the executor, feeding it to the pure reduce function and
 * applying the resulting state and effects. dispatch queues processing, process publishes the new
 * state to the atomic reference, the StateFlow and the observer, and handle turns each effect into
 * a port call that gets dispatch as its callback, so port results come back through the same
 * queue. A port exception becomes a recoverable Failure event, which is processed inline. close
 * marks the controller closed under the lifecycle lock, then has the executor run one final
 * Cancel, with its effects still allowed, before draining.
 */
package tech.selrarel.sbassist.application

import java.io.Closeable
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import tech.selrarel.sbassist.domain.assistant.AssistantEffect
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.AssistantState
import tech.selrarel.sbassist.domain.assistant.SpeechPurpose
import tech.selrarel.sbassist.domain.assistant.reduce
import tech.selrarel.sbassist.ports.AssistantPorts
import tech.selrarel.sbassist.ports.SpeechPort

internal class AssistantController(
    private val ports: AssistantPorts,
    private val observer: (AssistantState) -> Unit = {},
    private val executor: AssistantExecutor = SingleThreadAssistantExecutor(),
    initialState: AssistantState = AssistantState.initial(),
) : Closeable {
    // Holds the state that reduce reads. Only process writes it. currentState() and the generation
    // of port failures read it.
    private val current = AtomicReference(initialState)
    private val mutableState = MutableStateFlow(initialState)
    // Set once by close. It is read under lifecycleLock, so dispatch and awaitIdle cannot enqueue
    // work after close has claimed it.
    private val closed = AtomicBoolean(false)
    private val lifecycleLock = Any()
    val state: StateFlow<AssistantState> = mutableState.asStateFlow()

    fun currentState(): AssistantState = current.get()

    // Events that arrive after close are dropped without notice.
    fun dispatch(event: AssistantEvent) {
        synchronized(lifecycleLock) {
            if (!closed.get()) executor.execute { process(event) }
        }
    }

    // closing is true only for the final Cancel from close. It lets that transition's effects run
    // even though closed is already set; otherwise effects are skipped after close.
    private fun process(event: AssistantEvent, closing: Boolean = false) {
        val transition = reduce(current.get(), event)
        // An equal state is not republished, so the observer is not called for transitions that
        // only emit effects.
        if (transition.state != current.get()) {
            current.set(transition.state)
            mutableState.value = transition.state  // StateFlow conflates and does not replay older states.
            // An observer exception is swallowed so the effects below still run.
            runCatching { observer(transition.state) }
        }
        transition.effects.forEach { effect ->
            if (closing || !closed.get()) handle(effect)
        }
    }

    // Because the executor is ordered, the latch is counted down only after all work queued before
    // it. The result is false if the controller is closed or the timeout passes first.
    fun awaitIdle(timeoutMillis: Long = CLOSE_TIMEOUT_MS): Boolean {
        val latch = CountDownLatch(1)
        synchronized(lifecycleLock) {
            if (closed.get()) return false
            executor.execute { latch.countDown() }
        }
        return latch.await(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    private fun handle(effect: AssistantEffect) {
        try {
            when (effect) {
                is AssistantEffect.PrepareCapture -> ports.capture.prepare(effect.generation, ::dispatch)
                is AssistantEffect.BeginCapture -> ports.capture.begin(effect.generation, ::dispatch)
                is AssistantEffect.RequestEndpoint -> ports.capture.stop(effect.generation)
                is AssistantEffect.FinalizeRecognition -> ports.capture.finalize(effect.generation, ::dispatch)
                is AssistantEffect.StoreCapture -> ports.outbox.store(effect.generation, effect.turn, ::dispatch)
                is AssistantEffect.ScheduleOutbox -> ports.outbox.schedule(effect.operationId)
                is AssistantEffect.SendInteractive -> if (ports.pairing.isPaired()) {
                    ports.chat.send(effect.generation, effect.turn, ::dispatch)
                } else {
                    // This is processed inline rather than queued, so the PairingRequired
                    // transition and its effects run before the remaining effects of the current
                    // transition, and it still works while closing.
                    process(AssistantEvent.PairingRequired(effect.generation))
                }
                is AssistantEffect.RecoverInteractive -> if (ports.pairing.isPaired()) {
                    ports.chat.recover(effect.generation, effect.turn, ::dispatch)
                } else {
                    process(AssistantEvent.PairingRequired(effect.generation))
                }
                is AssistantEffect.StartSpeech -> {
                    val speechPort: SpeechPort = if (effect.purpose == SpeechPurpose.ASSISTANT_REPLY) {
                        ports.speech
                    } else {
                        ports.promptSpeech
                    }
                    // Completion events are stamped with the effect's purpose. A follow-up is kept
                    // only for assistant replies, so prompt speech never chains into a follow-up.
                    speechPort.speak(effect.generation, effect.text) { event ->
                        if (event is AssistantEvent.SpeechCompleted) {
                            dispatch(
                                event.copy(
                                    followUp = event.followUp &&
                                        effect.purpose == SpeechPurpose.ASSISTANT_REPLY,
                                    purpose = effect.purpose,
                                ),
                            )
                        } else {
                            dispatch(event)
                        }
                    }
                }
                is AssistantEffect.StreamSpeech -> ports.speech.stream(effect.generation, effect.snapshot, effect.reset)
                is AssistantEffect.ShowDeviceConfirmation -> ports.confirmation.show(
                    effect.generation,
                    effect.actionId,
                    effect.prompt,
                    ::dispatch,
                )
                is AssistantEffect.ReportDeviceConfirmation -> ports.chat.reportDeviceConfirmation(
                    effect.actionId,
                    effect.approved,
                )
                is AssistantEffect.CancelGeneration -> {
                    ports.capture.cancel(effect.generation)
                    ports.chat.cancel(effect.generation)
                }
                is AssistantEffect.DiscardPending -> ports.chat.discardPending(effect.operationId)
                AssistantEffect.StopSpeech -> {
                    ports.speech.stop()
                    // The identity check avoids stopping the same port twice when both fields hold
                    // one instance.
                    if (ports.promptSpeech !== ports.speech) {
                        ports.promptSpeech.stop()
                    }
                }
                AssistantEffect.EndSession -> ports.session.endSession()
            }
        } catch (error: Exception) {
            // The failure code names the effect that failed, not the exception.
            val diagnostic = effect::class.java.simpleName
                .replace(Regex("[^A-Za-z0-9]+"), "_")
                .lowercase(Locale.ROOT)
                .take(60)
            // The failure uses the current generation, not the effect's. For example, a thrown
            // StartSpeech effect yields "port_startspeech".
            process(AssistantEvent.Failure(current.get().generation, "port_$diagnostic", recoverable = true))
        }
    }

    override fun close() {
        // compareAndSet lets only the first close proceed, and holding the lock orders it against
        // any in-flight dispatch or awaitIdle enqueue.
        val shouldShutdown = synchronized(lifecycleLock) {
            closed.compareAndSet(false, true)
        }
        if (!shouldShutdown) return
        // Process a final Cancel before the executor stops accepting work.
        executor.drainAndClose({ process(AssistantEvent.Cancel, closing = true) }, CLOSE_TIMEOUT_MS)
    }

    private companion object {
        /**
         * Bounds both the final drain in close and the default wait in awaitIdle.
         */
        const val CLOSE_TIMEOUT_MS = 2_000L
    }
}
