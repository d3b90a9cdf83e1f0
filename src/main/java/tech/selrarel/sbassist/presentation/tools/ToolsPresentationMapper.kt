/*
 * Converts domain catalog records into the tools view's UI model. toUi is the entry point: it maps
 * each provider status record, looking up that provider's model catalog by id and scanning the
 * full phone tool list to set its phone-control flag, then maps the phone and server tool lists
 * one by one. The small when functions at the bottom translate each domain enum into its UI enum;
 * being when expressions over enums, they must cover every constant, so adding a domain constant
 * fails to compile until it is mapped here. The mapper holds no state.
 */
package tech.selrarel.sbassist.presentation.tools

import tech.selrarel.sbassist.domain.catalog.AuthenticationState
import tech.selrarel.sbassist.domain.catalog.CapabilityAvailability
import tech.selrarel.sbassist.domain.catalog.CapabilityId
import tech.selrarel.sbassist.domain.catalog.CredentialState
import tech.selrarel.sbassist.domain.catalog.ModelCatalogFreshness
import tech.selrarel.sbassist.domain.catalog.OperationalAccess
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderModelCatalog
import tech.selrarel.sbassist.domain.catalog.ProviderObservationFreshness
import tech.selrarel.sbassist.domain.catalog.ProviderPlan
import tech.selrarel.sbassist.domain.catalog.ProviderStatusRecord
import tech.selrarel.sbassist.domain.catalog.QuotaState
import tech.selrarel.sbassist.domain.catalog.RuntimeHealth
import tech.selrarel.sbassist.domain.catalog.ToolCapabilityRecord
import tech.selrarel.sbassist.presentation.metadata.CapabilityUi
import tech.selrarel.sbassist.presentation.metadata.ProviderPlanUi
import tech.selrarel.sbassist.presentation.metadata.toModelUi
import tech.selrarel.sbassist.presentation.metadata.toProviderUi

object ToolsPresentationMapper {
    /**
     * Output keeps input order in all three lists; an empty input list gives an empty output list,
     * and a provider with no entry in modelCatalogs gets a null catalog and a null model count.
     */
    fun toUi(
        providers: List<ProviderStatusRecord>,
        phoneTools: List<ToolCapabilityRecord>,
        serverTools: List<ToolCapabilityRecord>,
        modelCatalogs: Map<ProviderId, ProviderModelCatalog> = emptyMap(),
    ): ToolInventoryUi = ToolInventoryUi(
        // Unknown providers may repeat, so each takes its position into its id and list keys stay
        // unique.
        providers = providers.mapIndexed { index, provider ->
            provider.toUi(
                phoneTools = phoneTools,
                modelCatalog = modelCatalogs[provider.provider],
            ).let { if (provider.provider == ProviderId.UNKNOWN) it.copy(id = "unknown-$index") else it }
        },
        phoneTools = phoneTools.map { it.toUi() },
        serverTools = serverTools.map { it.toUi() },
    )

    private fun ProviderStatusRecord.toUi(
        phoneTools: List<ToolCapabilityRecord>,
        modelCatalog: ProviderModelCatalog?,
    ): ProviderAvailabilityUi = ProviderAvailabilityUi(
        id = provider.name.lowercase(),
        provider = provider.toProviderUi(),
        model = defaultModel?.toModelUi(),
        plan = plan?.toUi(),
        quota = quota.toUi(),
        // A provider can control the phone only if one of its phone tools offers available phone actions.
        phoneTools = phoneTools.any {
            // Every provider scans the whole phone tool list, matching on each tool's own provider
            // field; tools of another provider, other capabilities, or any state other than
            // AVAILABLE, such as DEGRADED, leave the flag false.
            it.provider == provider &&
                it.capability == CapabilityId.PHONE_ACTIONS &&
                it.availability == CapabilityAvailability.AVAILABLE
        },
        credential = credential.toUi(),
        authentication = authentication.toUi(),
        access = access.toUi(),
        runtime = runtime.toUi(),
        providerStatus = observationFreshness.toProviderUi(),
        catalog = modelCatalog?.freshness?.toCatalogUi(),
        modelCount = modelCatalog?.models?.size,
    )

    /**
     * A negative toolCount makes the ToolCapabilityUi constructor throw, and the exception passes
     * up through toUi.
     */
    private fun ToolCapabilityRecord.toUi(): ToolCapabilityUi = ToolCapabilityUi(
        id = id,
        capability = capability.toUi(),
        toolCount = toolCount,
        availability = availability.toUi(),
    )
}

/**
 * Every plan maps to the UI constant of the same name.
 */
private fun ProviderPlan.toUi() = when (this) { ProviderPlan.FREE->ProviderPlanUi.FREE; ProviderPlan.GO->ProviderPlanUi.GO; ProviderPlan.PLUS->ProviderPlanUi.PLUS; ProviderPlan.PRO->ProviderPlanUi.PRO; ProviderPlan.PRO_LITE->ProviderPlanUi.PRO_LITE; ProviderPlan.MAX->ProviderPlanUi.MAX; ProviderPlan.INDIVIDUAL->ProviderPlanUi.INDIVIDUAL; ProviderPlan.TEAM->ProviderPlanUi.TEAM; ProviderPlan.BUSINESS->ProviderPlanUi.BUSINESS; ProviderPlan.ENTERPRISE->ProviderPlanUi.ENTERPRISE; ProviderPlan.EDUCATION->ProviderPlanUi.EDUCATION; ProviderPlan.API->ProviderPlanUi.API; ProviderPlan.UNKNOWN->ProviderPlanUi.UNKNOWN }
/**
 * The domain PRESENT becomes the UI FOUND.
 */
private fun CredentialState.toUi()=when(this){CredentialState.MISSING->CredentialStatusUi.MISSING;CredentialState.PRESENT->CredentialStatusUi.FOUND;CredentialState.UNKNOWN->CredentialStatusUi.UNKNOWN}
/**
 * UNVERIFIED and UNKNOWN both become UNKNOWN, so the UI cannot tell them apart.
 */
private fun AuthenticationState.toUi()=when(this){AuthenticationState.AUTHENTICATED->AuthenticationStatusUi.VERIFIED;AuthenticationState.UNVERIFIED->AuthenticationStatusUi.UNKNOWN;AuthenticationState.DENIED->AuthenticationStatusUi.DENIED;AuthenticationState.UNKNOWN->AuthenticationStatusUi.UNKNOWN}
/**
 * USABLE maps to the UI AVAILABLE.
 */
private fun OperationalAccess.toUi()=when(this){OperationalAccess.USABLE->OperationalAccessUi.AVAILABLE;OperationalAccess.DENIED->OperationalAccessUi.DENIED;OperationalAccess.UNKNOWN->OperationalAccessUi.UNKNOWN}
private fun QuotaState.toUi()=when(this){QuotaState.AVAILABLE->QuotaStatusUi.AVAILABLE;QuotaState.EXHAUSTED->QuotaStatusUi.EXHAUSTED;QuotaState.UNKNOWN->QuotaStatusUi.UNKNOWN}
private fun RuntimeHealth.toUi()=when(this){RuntimeHealth.HEALTHY->RuntimeHealthUi.HEALTHY;RuntimeHealth.UNAVAILABLE->RuntimeHealthUi.UNAVAILABLE;RuntimeHealth.UNKNOWN->RuntimeHealthUi.UNKNOWN}
/**
 * Internal rather than private, so other files in this module can call it.
 */
internal fun ModelCatalogFreshness.toCatalogUi()=when(this){ModelCatalogFreshness.FRESH->CatalogFreshnessUi.FRESH;ModelCatalogFreshness.STALE->CatalogFreshnessUi.STALE;ModelCatalogFreshness.UNKNOWN->CatalogFreshnessUi.UNKNOWN}
internal fun ProviderObservationFreshness.toProviderUi()=when(this){ProviderObservationFreshness.FRESH->ProviderFreshnessUi.FRESH;ProviderObservationFreshness.STALE->ProviderFreshnessUi.STALE;ProviderObservationFreshness.UNKNOWN->ProviderFreshnessUi.UNKNOWN}
private fun CapabilityId.toUi()=when(this){CapabilityId.PHONE_ACTIONS->CapabilityUi.PHONE_ACTIONS;CapabilityId.TODO->CapabilityUi.TODO;CapabilityId.ROTE->CapabilityUi.ROTE;CapabilityId.KNOWLEDGE_COLLECTOR->CapabilityUi.KNOWLEDGE_COLLECTOR;CapabilityId.OTHER->CapabilityUi.OTHER}
/**
 * Every domain availability maps to the UI constant of the same name.
 */
private fun CapabilityAvailability.toUi()=when(this){CapabilityAvailability.AVAILABLE->AvailabilityUi.AVAILABLE;CapabilityAvailability.UNAVAILABLE->AvailabilityUi.UNAVAILABLE;CapabilityAvailability.AUTH_REQUIRED->AvailabilityUi.AUTH_REQUIRED;CapabilityAvailability.QUOTA_EXHAUSTED->AvailabilityUi.QUOTA_EXHAUSTED;CapabilityAvailability.DEGRADED->AvailabilityUi.DEGRADED;CapabilityAvailability.UNKNOWN->AvailabilityUi.UNKNOWN}
