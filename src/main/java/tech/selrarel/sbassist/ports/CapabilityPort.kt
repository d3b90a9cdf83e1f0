/*
 * Streams tool capability snapshots, which may be null, and offers a suspending refresh that
 * returns a non-null snapshot.
 */
package tech.selrarel.sbassist.ports

import kotlinx.coroutines.flow.Flow

interface CapabilityPort {
    fun observeCapabilities(): Flow<CapabilitySnapshot?>

    suspend fun refresh(): CapabilitySnapshot
}
