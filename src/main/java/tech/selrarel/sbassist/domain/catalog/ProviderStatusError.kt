package tech.selrarel.sbassist.domain.catalog

/** Stable status-discovery failures. */
public enum class ProviderStatusError { STATUS_UNAVAILABLE }
