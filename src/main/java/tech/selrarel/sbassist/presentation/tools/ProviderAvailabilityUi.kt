/*
 * Read-only display snapshot for one provider: the provider itself, an optional model and plan,
 * the phone-tools flag, and one value from each status enum. Data class equality compares every
 * field.
 */
package tech.selrarel.sbassist.presentation.tools

import tech.selrarel.sbassist.presentation.metadata.ModelUi
import tech.selrarel.sbassist.presentation.metadata.ProviderPlanUi
import tech.selrarel.sbassist.presentation.metadata.ProviderUi

data class ProviderAvailabilityUi(
    val id: String,
    val provider: ProviderUi,
    val model: ModelUi? = null,
    val plan: ProviderPlanUi? = null,
    val quota: QuotaStatusUi,
    val phoneTools: Boolean,
    val credential: CredentialStatusUi,
    val authentication: AuthenticationStatusUi,
    val access: OperationalAccessUi,
    val runtime: RuntimeHealthUi,
    val providerStatus: ProviderFreshnessUi = ProviderFreshnessUi.UNKNOWN,
    val catalog: CatalogFreshnessUi? = null,
    val modelCount: Int? = null,
)
