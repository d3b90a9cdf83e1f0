package tech.selrarel.sbassist.domain.catalog

/** Observed provider status: credential, authentication, access, plan, quota and runtime health. */
public data class ProviderStatusRecord(
    public val provider: ProviderId,
    public val defaultModel: ModelIdentity?,
    public val credential: CredentialState,
    public val authentication: AuthenticationState,
    public val access: OperationalAccess,
    public val plan: ProviderPlan?,
    public val quota: QuotaState,
    public val runtime: RuntimeHealth,
    public val observationFreshness: ProviderObservationFreshness,
    public val checkedAtEpochMillis: Long,
    public val safeError: ProviderStatusError?,
)
