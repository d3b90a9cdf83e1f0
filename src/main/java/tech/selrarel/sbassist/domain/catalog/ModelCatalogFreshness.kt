package tech.selrarel.sbassist.domain.catalog

/** How current a ProviderModelCatalog is; UNKNOWN is its own value. */
public enum class ModelCatalogFreshness { FRESH, STALE, UNKNOWN }
