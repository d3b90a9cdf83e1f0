package tech.selrarel.sbassist.domain.catalog

/** Capability observation for a tool, optionally tied to a provider. */
public data class ToolCapabilityRecord(
    public val id: String,
    public val capability: CapabilityId,
    public val provider: ProviderId?,
    public val toolCount: Int?,
    public val availability: CapabilityAvailability,
)
