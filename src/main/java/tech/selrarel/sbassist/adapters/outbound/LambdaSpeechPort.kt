/*
 * Adapts plain speech functions to SpeechPort, handing only the prompt's raw text to speak.
 */
package tech.selrarel.sbassist.adapters.outbound

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.ports.SpeechPort

class LambdaSpeechPort(
    private val speak: (String, () -> Unit) -> Unit,
    private val stop: () -> Unit,
    private val followUp: () -> Boolean,
    private val onFollowUp: () -> Unit,
) : SpeechPort {
    override fun speak(generation: Long, text: SessionText, emit: (AssistantEvent) -> Unit) {
        // The trailing lambda is the completion callback; SpeechCompleted is emitted only if speak
        // invokes it.
        speak.invoke(text.value) {
            // followUp is read once per completion, so onFollowUp and the event's flag always
            // agree.
            val shouldFollowUp = followUp()
            if (shouldFollowUp) onFollowUp()
            emit(AssistantEvent.SpeechCompleted(generation, shouldFollowUp))
        }
    }

    override fun stop() = stop.invoke()
}
