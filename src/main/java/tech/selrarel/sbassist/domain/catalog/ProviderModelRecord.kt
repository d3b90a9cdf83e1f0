package tech.selrarel.sbassist.domain.catalog

/** Reported model capability observation for a provider. */
public data class ProviderModelRecord(
    public val id: ModelId,
    public val label: ModelLabel,
    public val efforts: List<ModelEffort>,
    public val defaultEffort: ModelEffort?,
    public val available: Boolean?,
)
