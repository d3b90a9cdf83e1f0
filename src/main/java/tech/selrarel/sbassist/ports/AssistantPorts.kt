/*
 * Bundles every port the assistant needs into one value that callers pass around together.
 * promptSpeech falls back to the same speech instance, and session falls back to a lambda that
 * does nothing. noop() builds a bundle in which no call does any work or sends any event through
 * its emit callback. In that bundle pairing always reports as paired.
 */
package tech.selrarel.sbassist.ports

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PairingState
import tech.selrarel.sbassist.domain.assistant.PendingTurn
import tech.selrarel.sbassist.domain.assistant.SessionText

/**
 * The promptSpeech default can refer to speech because speech is declared before it. Data-class
 * equality compares all eight ports, so two bundles that hold different port instances are never
 * equal.
 */
data class AssistantPorts(
    val capture: CapturePort,
    val outbox: PendingTurnPort,
    val chat: ChatPort,
    val speech: SpeechPort,
    val confirmation: DeviceConfirmationPort,
    val pairing: PairingPort,
    val promptSpeech: SpeechPort = speech,
    val session: SessionLifecyclePort = SessionLifecyclePort {},
) {
    companion object {
        /**
         * Each call creates new anonymous objects that do not override equals, so two noop()
         * results do not compare equal. promptSpeech and session are left to their defaults here.
         */
        fun noop(): AssistantPorts =
            AssistantPorts(
                capture = object : CapturePort {
                    override fun begin(generation: Long, emit: (AssistantEvent) -> Unit) = Unit
                    override fun stop(generation: Long) = Unit
                    override fun cancel(generation: Long) = Unit
                    override fun prepare(generation: Long, emit: (AssistantEvent) -> Unit) = Unit
                    override fun finalize(generation: Long, emit: (AssistantEvent) -> Unit) = Unit
                },
                outbox = object : PendingTurnPort {
                    override fun store(
                        generation: Long,
                        turn: PendingTurn,
                        emit: (AssistantEvent) -> Unit,
                    ) = Unit

                    override fun schedule(operationId: OperationId) = Unit
                },
                chat = object : ChatPort {
                    override fun send(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit) = Unit
                    override fun recover(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit) = Unit
                    override fun discardPending(operationId: OperationId?) = Unit
                    override fun reportDeviceConfirmation(actionId: String, approved: Boolean) = Unit
                    override fun cancel(generation: Long) = Unit
                },
                speech = object : SpeechPort {
                    // stream is not overridden, so SpeechPort's default no-op applies.
                    // promptSpeech also points to this object.
                    override fun speak(generation: Long, text: SessionText, emit: (AssistantEvent) -> Unit) = Unit
                    override fun stop() = Unit
                },
                confirmation = object : DeviceConfirmationPort {
                    override fun show(
                        generation: Long,
                        actionId: String,
                        prompt: SessionText,
                        emit: (AssistantEvent) -> Unit,
                    ) = Unit
                },
                pairing = object : PairingPort {
                    // flowOf emits one Paired value and then completes. A Flow of Paired satisfies
                    // the interface's Flow of PairingState because Flow is covariant.
                    override fun observeState(): Flow<PairingState.Paired> =
                        flowOf(PairingState.Paired("test"))

                    // Returns true no matter what begin or cancel have done.
                    override fun isPaired(): Boolean = true
                    override suspend fun begin() = Unit
                    override suspend fun cancel() = Unit
                },
            )
    }
}
