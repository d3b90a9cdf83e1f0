/*
 * Refreshes the model catalog of each known provider concurrently and gathers the successes into a
 * map keyed by provider.
 */
package tech.selrarel.sbassist.config

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderModelCatalog

suspend fun refreshProviderModelCatalogs(
    providerIds: Iterable<ProviderId>,
    refresh: suspend (ProviderId) -> ProviderModelCatalog,
): Map<ProviderId, ProviderModelCatalog> = supervisorScope {
    // Unknown ids are skipped and duplicates collapse first, so each provider is refreshed once;
    // for example, [A, A, UNKNOWN] launches one refresh.
    providerIds
        .filter { it != ProviderId.UNKNOWN }
        .distinct()
        .map { providerId ->
            async {
                try {
                    providerId to refresh(providerId)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that it is not counted as one failed refresh.
                    throw error
                } catch (_: Exception) {
                    // A failed refresh drops only that provider from the result.
                    null
                }
            }
        }
        .awaitAll()
        .filterNotNull()
        .toMap()
}
