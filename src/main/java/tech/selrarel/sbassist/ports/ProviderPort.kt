/*
 * Streams provider availability and each provider's model catalog, which may be null. Both
 * suspending refreshes take a force flag that defaults to false, and refreshModels returns a
 * non-null catalog.
 */
package tech.selrarel.sbassist.ports

import kotlinx.coroutines.flow.Flow
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderModelCatalog
import tech.selrarel.sbassist.domain.catalog.ProviderStatusRecord

interface ProviderPort {
    fun observeAvailability(): Flow<List<ProviderStatusRecord>>

    fun observeModels(provider: ProviderId): Flow<ProviderModelCatalog?>

    suspend fun refresh(force: Boolean = false)

    suspend fun refreshModels(
        provider: ProviderId,
        force: Boolean = false,
    ): ProviderModelCatalog
}
