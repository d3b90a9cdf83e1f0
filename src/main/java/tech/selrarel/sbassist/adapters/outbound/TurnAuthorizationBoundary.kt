/*
 * Invalidates turn authorization through a shared epoch counter. Callers take a snapshot before
 * work, invalidate() bumps the epoch, and requireCurrent or withCurrent throw
 * CancellationException once that snapshot is stale.
 */
package tech.selrarel.sbassist.adapters.outbound

import java.util.concurrent.CancellationException

class TurnAuthorizationBoundary {
    private var epoch = 0L

    @Synchronized
    fun snapshot(): Long = epoch

    @Synchronized
    fun invalidate() {
        epoch += 1
    }

    @Synchronized
    fun requireCurrent(snapshot: Long) {
        requireCurrentLocked(snapshot)
    }

    @Synchronized
    fun <T> withCurrent(snapshot: Long, block: () -> T): T {
        requireCurrentLocked(snapshot)
        return block()
    }

    private fun requireCurrentLocked(snapshot: Long) {
        if (snapshot != epoch) {
            throw CancellationException("turn authorization changed")
        }
    }
}
