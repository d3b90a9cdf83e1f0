/*
 * Carries one tool capability record from a provider; only id is required, and every other field
 * may be null.
 */
package tech.selrarel.sbassist.adapters.outbound.provider

internal data class ToolCapabilityTransportDto(
    val id: String,
    val capability: String?,
    val provider: String? = null,
    val toolCount: Int?,
    val availability: String?,
    val rawPayload: String? = null,
)
