/*
 * Saves a pending turn as an encrypted outbox draft on a background thread and reports the outcome
 * through the emit callback; scheduling is handed to OutboxScheduler. store returns at once, so
 * CaptureStored or Failure arrives later on the executor thread, tagged with the caller's
 * generation. close stops the executor and gives queued writes a bounded wait.
 */
package tech.selrarel.sbassist.adapters.outbound

import android.content.Context

import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PendingTurn
import tech.selrarel.sbassist.outbox.CaptureDraft
import tech.selrarel.sbassist.outbox.EncryptedOutboxStore
import tech.selrarel.sbassist.outbox.OutboxScheduler
import tech.selrarel.sbassist.ports.PendingTurnPort

class AndroidPendingTurnPort(context: Context) : PendingTurnPort, Closeable {
    private val appContext = context.applicationContext
    private val scheduler = OutboxScheduler(appContext)

    // Outbox writes run on a single daemon thread, off the caller's thread.
    private val executor = Executors.newSingleThreadExecutor(
        ThreadFactory { command -> Thread(command, "sbassist-outbox-store").apply { isDaemon = true } }
    )

    override fun store(generation: Long, turn: PendingTurn, emit: (AssistantEvent) -> Unit) {
        executor.submit {
            try {
                val draft = CaptureDraft.create(
                    operationId = turn.operationId,
                    text = turn.transcript.value,
                    capturedAt = System.currentTimeMillis(),
                )
                // A fresh store is opened for each draft, and use closes it even when enqueue
                // throws.
                EncryptedOutboxStore.create(appContext).use { store ->
                    store.enqueue(draft)
                }
                // Reached only if enqueue returns without throwing.
                emit(AssistantEvent.CaptureStored(generation, turn.operationId))
            } catch (error: Exception) {
                // Any exception from building or enqueuing the draft becomes a recoverable failure
                // coded by class name only, so an IOException gives outbox_ioexception.
                emit(
                    AssistantEvent.Failure(
                        generation = generation,
                        code = contentFreeCode("outbox", error),
                        recoverable = true,
                    ),
                )
            }
        }
    }

    override fun schedule(operationId: OperationId) = scheduler.schedule(operationId)

    override fun close() {
        executor.shutdown()
        try {
            // Waits up to two seconds for queued writes before interrupting them.
            if (!executor.awaitTermination(STORE_CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt()
            executor.shutdownNow()
        }
    }

    private companion object {
        const val STORE_CLOSE_TIMEOUT_SECONDS = 2L
    }
}
