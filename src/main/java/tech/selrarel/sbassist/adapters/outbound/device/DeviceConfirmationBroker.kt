/*
 * Pairs each device prompt with a suspended caller. request registers a deferred answer under the
 * action id, emits a confirmation event and waits; resolve, cancelGeneration or cancelAll complete
 * the answer from elsewhere. Entries are removed only by key and instance together, so a replaced
 * prompt never removes the entry that replaced it.
 */
package tech.selrarel.sbassist.adapters.outbound.device

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import tech.selrarel.sbassist.domain.assistant.AssistantEvent

/**
 * One-shot confirmation handshake for device actions. The caller waits here
 * until the prompt is resolved. Every pending prompt belongs to a generation,
 * so cancelling a generation denies all of its outstanding prompts.
 */
class DeviceConfirmationBroker {

    private data class Pending(
        val generation: Long,
        val answer: CompletableDeferred<Boolean>,
    )

    private val pending = ConcurrentHashMap<String, Pending>()

    suspend fun request(
        generation: Long,
        actionId: String,
        prompt: String,
        emit: (AssistantEvent) -> Unit,
    ): Boolean {
        /**
         * An id outside the allowed pattern is denied without any prompt.
         */
        if (!SAFE_ACTION_ID.matches(actionId)) return false
        val waiter = CompletableDeferred<Boolean>()
        val waiting = Pending(generation, waiter)
        /**
         * Reusing an id denies the older waiter.
         */
        pending.put(actionId, waiting)?.answer?.complete(false)
        /**
         * The event is emitted only after registration, so an immediate answer finds the entry.
         */
        emit(AssistantEvent.DeviceConfirmationRequested(generation, actionId, prompt))
        return try {
            waiter.await()
        } finally {
            pending.remove(actionId, waiting)
        }
    }

    /**
     * True only when this call completed an answer that was still pending.
     */
    fun resolve(
        actionId: String,
        approved: Boolean,
    ): Boolean =
        pending.remove(actionId)
            ?.answer
            ?.complete(approved) == true

    fun cancelGeneration(generation: Long) {
        pending.entries
            .filter { it.value.generation == generation }
            .forEach { entry ->
                if (pending.remove(entry.key, entry.value)) {
                    entry.value.answer.complete(false)
                }
            }
    }

    fun cancelAll() {
        pending.entries.forEach { entry ->
            if (pending.remove(entry.key, entry.value)) {
                entry.value.answer.complete(false)
            }
        }
    }

    private companion object {
        /**
         * One to 128 letters, digits, dots, underscores or hyphens.
         */
        private val SAFE_ACTION_ID = Regex("[A-Za-z0-9._-]{1,128}")
    }
}
