package tech.selrarel.sbassist.application

import java.io.Closeable

/** Ordered assistant work queue. Implementations must reject work after [drainAndClose]. */
internal interface AssistantExecutor : Closeable {
    /**
     * Blocks run in submission order.
     */
    fun execute(block: () -> Unit)

    /** Runs [finalBlock] before rejecting future work, then waits for all accepted work. */
    fun drainAndClose(finalBlock: () -> Unit, timeoutMillis: Long): Boolean
}
