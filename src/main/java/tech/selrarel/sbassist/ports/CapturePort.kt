package tech.selrarel.sbassist.ports

import tech.selrarel.sbassist.domain.assistant.AssistantEvent

interface CapturePort {
    /** Prepares capture for [generation]. */
    fun prepare(generation: Long, emit: (AssistantEvent) -> Unit)

    /** Starts capture for [generation]. */
    fun begin(generation: Long, emit: (AssistantEvent) -> Unit)

    /** Stops the active capture owned by [generation]. */
    fun stop(generation: Long)

    /** Finalizes the capture owned by [generation]. */
    fun finalize(generation: Long, emit: (AssistantEvent) -> Unit)

    /**
     * Like stop, cancel takes no emit callback, so it cannot report events. Every call names the
     * generation it applies to.
     */
    fun cancel(generation: Long)
}
