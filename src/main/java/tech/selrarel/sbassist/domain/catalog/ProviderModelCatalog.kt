package tech.selrarel.sbassist.domain.catalog

/** Models reported for one provider, with the time they were fetched and how current they are. */
public data class ProviderModelCatalog(
    public val provider: ProviderId,
    public val models: List<ProviderModelRecord>,
    public val fetchedAt: Long,
    public val freshness: ModelCatalogFreshness,
)
