package tech.selrarel.sbassist.domain.catalog

/** Authentication in ProviderStatusRecord. */
public enum class AuthenticationState { AUTHENTICATED, UNVERIFIED, DENIED, UNKNOWN }
