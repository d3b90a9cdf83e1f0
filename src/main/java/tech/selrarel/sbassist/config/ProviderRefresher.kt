/*
 * Asks the provider adapter to refresh and passes along the force flag given at construction.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.adapters.outbound.provider.ServerProviderAdapter

internal class ProviderRefresher(
    private val providerClient: ServerProviderAdapter,
    private val force: Boolean,
) {
    suspend operator fun invoke() {
        providerClient.refresh(force)
    }
}
