/*
 * Runs the provider refresh and the capability snapshot fetch at the same time as children of the
 * caller's scope, then returns only the snapshot.
 */
package tech.selrarel.sbassist.config

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import tech.selrarel.sbassist.adapters.outbound.provider.ServerCapabilityAdapter
import tech.selrarel.sbassist.adapters.outbound.provider.ServerProviderAdapter
import tech.selrarel.sbassist.ports.CapabilitySnapshot

internal class CapabilitySnapshotLoader(
    private val providerClient: ServerProviderAdapter,
    private val force: Boolean,
    private val capabilityClient: ServerCapabilityAdapter,
) {
    suspend operator fun invoke(scope: CoroutineScope): CapabilitySnapshot = scope.run {
        val providerRefresh = async { ProviderRefresher(providerClient, force)() }
        val snapshot = async { CapabilitySnapshotFetcher(capabilityClient)() }
        // Awaiting the refresh first means the snapshot is returned only after the provider
        // refresh has finished or thrown.
        providerRefresh.await()
        snapshot.await()
    }
}
