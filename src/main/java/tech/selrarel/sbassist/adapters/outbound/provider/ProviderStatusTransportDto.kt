/*
 * Carries one provider status row in transport form: a required id, nullable text fields and a
 * nullable checkedAt number.
 */
package tech.selrarel.sbassist.adapters.outbound.provider

internal data class ProviderStatusTransportDto(
    val id: String,
    val defaultModel: String? = null,
    val credential: String?,
    val auth: String?,
    val access: String?,
    val plan: String?,
    val quota: String?,
    val runtime: String?,
    val freshness: String?,
    val checkedAt: Long?,
    val error: String? = null,
)
