package tech.selrarel.sbassist.adapters.outbound.provider

import java.security.MessageDigest
import java.util.Locale
import tech.selrarel.sbassist.domain.catalog.AuthenticationState
import tech.selrarel.sbassist.domain.catalog.CapabilityAvailability
import tech.selrarel.sbassist.domain.catalog.CapabilityId
import tech.selrarel.sbassist.domain.catalog.CredentialState
import tech.selrarel.sbassist.domain.catalog.ModelId
import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.OperationalAccess
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderObservationFreshness
import tech.selrarel.sbassist.domain.catalog.ProviderPlan
import tech.selrarel.sbassist.domain.catalog.ProviderStatusError
import tech.selrarel.sbassist.domain.catalog.ProviderStatusRecord
import tech.selrarel.sbassist.domain.catalog.QuotaState
import tech.selrarel.sbassist.domain.catalog.RuntimeHealth
import tech.selrarel.sbassist.domain.catalog.ToolCapabilityRecord

internal object ProviderStatusAcl {
    fun toDomain(dto: ProviderStatusTransportDto): ProviderStatusRecord {
        val freshness = freshness(dto.freshness)
        // A missing or negative checkedAt becomes 0, so -5 gives 0. An error is kept only when
        // freshness is STALE and the raw error equals status_unavailable exactly, without
        // normalization. So "Status_Unavailable" gives null, and no other error text is passed on.
        return ProviderStatusRecord(
            provider = provider(dto.id),
            defaultModel = dto.defaultModel?.let(::model),
            credential = credential(dto.credential),
            authentication = authentication(dto.auth),
            access = access(dto.access),
            plan = dto.plan?.let(::plan),
            quota = quota(dto.quota),
            runtime = runtime(dto.runtime),
            observationFreshness = freshness,
            checkedAtEpochMillis = (dto.checkedAt ?: 0L).coerceAtLeast(0L),
            safeError = if (freshness == ProviderObservationFreshness.STALE && dto.error == "status_unavailable") {
                ProviderStatusError.STATUS_UNAVAILABLE
            } else {
                null
            },
        )
    }

    /**
     * A negative or missing toolCount becomes null. provider is mapped only when it is present,
     * while a missing capability or availability maps to OTHER or UNKNOWN.
     */
    fun capabilityToDomain(dto: ToolCapabilityTransportDto): ToolCapabilityRecord =
        ToolCapabilityRecord(
            id = opaqueId("capability", dto.id),
            capability = capability(dto.capability),
            provider = dto.provider?.let(::provider),
            toolCount = dto.toolCount?.takeIf { it >= 0 },
            availability = availability(dto.availability),
        )

    /**
     * A model string that ModelId.parse cannot handle becomes Unknown instead of failing.
     */
    private fun model(raw: String): ModelIdentity = ModelId.parse(raw)?.let { ModelIdentity.Known(it) }
        ?: ModelIdentity.Unknown

    /**
     * Several aliases map to one provider. For example, " OpenAI " normalizes to openai and gives
     * CODEX, while a null id cannot occur because raw is non-null.
     */
    private fun provider(raw: String): ProviderId = when (raw.normalized()) {
        "claude", "anthropic" -> ProviderId.CLAUDE
        "codex", "openai" -> ProviderId.CODEX
        "copilot", "github-copilot" -> ProviderId.COPILOT
        "opencode", "open-code" -> ProviderId.OPENCODE
        else -> ProviderId.UNKNOWN
    }

    private fun credential(raw: String?): CredentialState = when (raw.normalized()) {
        "present" -> CredentialState.PRESENT
        "missing" -> CredentialState.MISSING
        else -> CredentialState.UNKNOWN
    }

    private fun authentication(raw: String?): AuthenticationState = when (raw.normalized()) {
        "authenticated" -> AuthenticationState.AUTHENTICATED
        "unverified" -> AuthenticationState.UNVERIFIED
        "denied" -> AuthenticationState.DENIED
        else -> AuthenticationState.UNKNOWN
    }

    private fun access(raw: String?): OperationalAccess = when (raw.normalized()) {
        "usable" -> OperationalAccess.USABLE
        "denied" -> OperationalAccess.DENIED
        else -> OperationalAccess.UNKNOWN
    }

    private fun quota(raw: String?): QuotaState = when (raw.normalized()) {
        "available" -> QuotaState.AVAILABLE
        "exhausted" -> QuotaState.EXHAUSTED
        else -> QuotaState.UNKNOWN
    }

    private fun runtime(raw: String?): RuntimeHealth = when (raw.normalized()) {
        "healthy" -> RuntimeHealth.HEALTHY
        "unavailable" -> RuntimeHealth.UNAVAILABLE
        else -> RuntimeHealth.UNKNOWN
    }

    private fun freshness(raw: String?): ProviderObservationFreshness = when (raw.normalized()) {
        "fresh" -> ProviderObservationFreshness.FRESH
        "stale" -> ProviderObservationFreshness.STALE
        else -> ProviderObservationFreshness.UNKNOWN
    }

    /**
     * Matching is exact after normalization, so "pro-lite" gives PRO_LITE but "pro_lite" gives
     * UNKNOWN.
     */
    private fun plan(raw: String): ProviderPlan = when (raw.normalized()) {
        "free" -> ProviderPlan.FREE
        "pro" -> ProviderPlan.PRO
        "plus" -> ProviderPlan.PLUS
        "team" -> ProviderPlan.TEAM
        "enterprise" -> ProviderPlan.ENTERPRISE
        "education" -> ProviderPlan.EDUCATION
        "max" -> ProviderPlan.MAX
        "individual" -> ProviderPlan.INDIVIDUAL
        "business" -> ProviderPlan.BUSINESS
        "go" -> ProviderPlan.GO
        "api" -> ProviderPlan.API
        "pro-lite" -> ProviderPlan.PRO_LITE
        else -> ProviderPlan.UNKNOWN
    }

    /**
     * "kc" is a short alias, and three spellings lead to PHONE_ACTIONS. Everything else becomes
     * OTHER.
     */
    private fun capability(raw: String?): CapabilityId = when (raw.normalized()) {
        "knowledge-collector", "kc" -> CapabilityId.KNOWLEDGE_COLLECTOR
        "rote" -> CapabilityId.ROTE
        "todo" -> CapabilityId.TODO
        "phone-actions", "phone", "device-actions" -> CapabilityId.PHONE_ACTIONS
        else -> CapabilityId.OTHER
    }

    /**
     * Both hyphen and underscore spellings are accepted for the two-word states, unlike in plan.
     */
    private fun availability(raw: String?): CapabilityAvailability = when (raw.normalized()) {
        "available" -> CapabilityAvailability.AVAILABLE
        "auth-required", "auth_required" -> CapabilityAvailability.AUTH_REQUIRED
        "quota-exhausted", "quota_exhausted" -> CapabilityAvailability.QUOTA_EXHAUSTED
        "degraded" -> CapabilityAvailability.DEGRADED
        "unavailable" -> CapabilityAvailability.UNAVAILABLE
        else -> CapabilityAvailability.UNKNOWN
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device language, so "PRO" always gives
     * "pro". Null stays null and reaches each when's else branch.
     */
    private fun String?.normalized(): String? = this?.trim()?.lowercase(Locale.ROOT)

    /**
     * Hashes namespace, a NUL byte, and raw, and keeps the first 8 digest bytes as 16 lowercase
     * hex characters after the "capability-" prefix. The NUL keeps the namespace and raw from
     * running together. Equal inputs always give equal ids, so ids stay stable across calls.
     */
    private fun opaqueId(namespace: String, raw: String): String =
        "$namespace-" + MessageDigest.getInstance("SHA-256")
            .digest("$namespace\u0000$raw".toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString(separator = "") { "%02x".format(it) }
}
