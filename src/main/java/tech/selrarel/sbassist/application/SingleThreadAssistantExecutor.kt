package tech.selrarel.sbassist.application

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The bounded session-owned execution boundary, backed by a single daemon worker thread.
 */
internal class SingleThreadAssistantExecutor : AssistantExecutor {
    @Volatile private var worker: Thread? = null

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        // Remember the worker so drainAndClose() can tell when it is called from the worker itself.
        Thread(runnable, "sbassist-session").apply {
            isDaemon = true
        }.also { worker = it }
    }

    override fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    override fun drainAndClose(finalBlock: () -> Unit, timeoutMillis: Long): Boolean {
        // Joining the worker from itself would wait forever; run the final block inline instead.
        if (Thread.currentThread() === worker) {
            finalBlock()
            executor.shutdown()
            return true
        }
        val final = try {
            executor.submit(Runnable { finalBlock() })
        } catch (_: RuntimeException) {
            // The executor no longer accepts work; report failure instead of throwing.
            executor.shutdownNow()
            return false
        }
        executor.shutdown()
        return try {
            final.get(timeoutMillis, TimeUnit.MILLISECONDS)
            true
        } catch (_: TimeoutException) {
            // The final block outlasted the timeout; cancel it rather than keep the caller waiting.
            final.cancel(true)
            executor.shutdownNow()
            executor.awaitTermination(250, TimeUnit.MILLISECONDS)
            false
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            final.cancel(true)
            executor.shutdownNow()
            false
        } catch (_: Exception) {
            executor.shutdownNow()
            false
        }
    }

    override fun close() {
        // Close without a final block, bounded by the default timeout.
        drainAndClose({}, CLOSE_TIMEOUT_MS)
    }

    private companion object {
        const val CLOSE_TIMEOUT_MS = 2_000L
    }
}
