package tech.selrarel.sbassist.domain.catalog

/** Operational access in ProviderStatusRecord. */
public enum class OperationalAccess { USABLE, DENIED, UNKNOWN }
