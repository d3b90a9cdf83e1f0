/*
 * Suspending wrapper that refreshes one provider's model catalog. refreshTools calls it per
 * provider and passes force through unchanged to refreshModels.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.adapters.outbound.provider.ServerProviderAdapter
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderModelCatalog

internal suspend fun refreshCatalog(
    adapter: ServerProviderAdapter,
    id: ProviderId,
    force: Boolean,
): ProviderModelCatalog = adapter.refreshModels(id, force)
