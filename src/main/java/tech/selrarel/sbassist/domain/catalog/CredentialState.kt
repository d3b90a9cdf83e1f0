package tech.selrarel.sbassist.domain.catalog

/** Credential presence in ProviderStatusRecord. */
public enum class CredentialState { PRESENT, MISSING, UNKNOWN }
