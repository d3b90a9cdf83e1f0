/*
 * Holds the current host token and at most one pending permission request. Attaching a new host,
 * detaching the current one or starting another request completes the replaced request with false.
 * State changes happen under one lock, but completion callbacks run after the lock is released.
 */
package tech.selrarel.sbassist.adapters.outbound.device

/**
 * Tracks at most one pending runtime permission request for the attached host.
 * Results are accepted only for the host token that started the request; a
 * superseded or abandoned request completes as denied.
 */
class GenerationScopedPermissionRegistry {
    class Request(
        val hostToken: Long,
        val permissions: Set<String>,
        internal val complete: (Boolean) -> Unit,
    )

    private val lock = Any()
    private var activeHostToken: Long? = null
    private var pending: Request? = null

    fun attach(hostToken: Long) {
        val abandoned = synchronized(lock) {
            activeHostToken = hostToken
            pending.also { pending = null }
        }
        abandoned?.complete(false)
    }

    fun detach(hostToken: Long) {
        val abandoned = synchronized(lock) {
            // A detach from a host that is not the current one is ignored.
            if (activeHostToken != hostToken) return
            activeHostToken = null
            pending.also { pending = null }
        }
        abandoned?.complete(false)
    }

    fun begin(
        hostToken: Long,
        permissions: Set<String>,
        complete: (Boolean) -> Unit,
    ): Request? {
        val request = Request(hostToken, permissions, complete)
        val abandoned = synchronized(lock) {
            // Returns null for a host that is not attached, without calling complete.
            if (activeHostToken != hostToken) return null
            pending.also { pending = request }
        }
        abandoned?.complete(false)
        return request
    }

    fun resolve(
        hostToken: Long,
        results: Map<String, Boolean>,
    ): Boolean {
        val request = synchronized(lock) {
            val expected = pending
            if (expected == null || expected.hostToken != hostToken) return false
            pending = null
            expected
        }
        // Every requested permission must be true; a missing entry counts as denied, so {A, B}
        // with results {A: true} gives false.
        val granted = request.permissions.all { results[it] == true }
        request.complete(granted)
        return true
    }

    fun cancel(request: Request): Boolean {
        val removed = synchronized(lock) {
            // Identity check: only the exact pending request can be cancelled.
            if (pending !== request) return false
            pending = null
            true
        }
        if (removed) request.complete(false)
        return removed
    }
}
