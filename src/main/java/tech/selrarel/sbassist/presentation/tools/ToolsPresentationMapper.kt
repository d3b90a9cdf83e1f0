package tech.selrarel.sbassist.presentation.tools

import tech.selrarel.sbassist.domain.catalog.CapabilityAvailability
import tech.selrarel.sbassist.domain.catalog.CapabilityId
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderModelCatalog
import tech.selrarel.sbassist.domain.catalog.ProviderStatusRecord
import tech.selrarel.sbassist.domain.catalog.ToolCapabilityRecord
import tech.selrarel.sbassist.presentation.metadata.toModelUi
import tech.selrarel.sbassist.presentation.metadata.toProviderUi

object ToolsPresentationMapper {
    /**
     * Each provider is matched against the whole phone tool list. A provider with no entry in
     * modelCatalogs gets null catalog freshness and model count.
     */
    fun toUi(
        providers: List<ProviderStatusRecord>,
        phoneTools: List<ToolCapabilityRecord>,
        serverTools: List<ToolCapabilityRecord>,
        modelCatalogs: Map<ProviderId, ProviderModelCatalog> = emptyMap(),
    ): ToolInventoryUi = ToolInventoryUi(
        providers = providers.map { provider ->
            provider.toUi(
                phoneTools = phoneTools,
                modelCatalog = modelCatalogs[provider.provider],
            )
        },
        phoneTools = phoneTools.map(ToolCapabilityRecord::toUi),
        serverTools = serverTools.map(ToolCapabilityRecord::toUi),
    )

    /**
     * The id is the provider enum name in lowercase.
     */
    private fun ProviderStatusRecord.toUi(
        phoneTools: List<ToolCapabilityRecord>,
        modelCatalog: ProviderModelCatalog?,
    ): ProviderAvailabilityUi = ProviderAvailabilityUi(
        id = provider.name.lowercase(),
        provider = provider.toProviderUi(),
        defaultModel = defaultModel?.toModelUi(),
        plan = plan?.toUi(),
        quota = quota.toUi(),
        // A provider can control the phone only if one of its phone tools offers available phone actions.
        canControlPhone = phoneTools.any {
            // All three conditions must hold, so another provider's phone tool never grants
            // control.
            it.provider == provider &&
                it.capability == CapabilityId.PHONE_ACTIONS &&
                it.availability == CapabilityAvailability.AVAILABLE
        },
        credential = credential.toUi(),
        authentication = authentication.toUi(),
        access = access.toUi(),
        runtime = runtime.toUi(),
        observationFreshness = observationFreshness.toProviderUi(),
        modelCatalogFreshness = modelCatalog?.freshness?.toCatalogUi(),
        modelCount = modelCatalog?.models?.size,
    )

    /**
     * toolCount is passed through unchanged, so a negative count fails ToolCapabilityUi's init
     * check.
     */
    private fun ToolCapabilityRecord.toUi(): ToolCapabilityUi = ToolCapabilityUi(
        id = id,
        capability = capability.toUi(),
        toolCount = toolCount,
        availability = availability.toUi(),
    )
}
