package tech.selrarel.sbassist.ports

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.SessionText

interface SpeechPort {
    /**
     * Streams the current text [snapshot] for [generation].
     *
     * Adapters without a streaming projection can rely on the default no-op.
     */
    fun stream(generation: Long, snapshot: SessionText, reset: Boolean) = Unit
    fun speak(generation: Long, text: SessionText, emit: (AssistantEvent) -> Unit)
    fun stop()
}
