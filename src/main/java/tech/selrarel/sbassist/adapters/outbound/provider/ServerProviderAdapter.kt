/*
 * Fetches provider status and per-provider model catalogs from the server API on the IO
 * dispatcher, parses the JSON into domain records, and publishes them through state flows that
 * observers read. Provider status lives in one shared flow, while each provider gets its own
 * catalog flow, created the first time it is needed. Each refresh takes a token from a generation
 * counter, so only the latest call for the same target writes its result. A failed call marks the
 * existing data stale, unless pairing was revoked, and then rethrows. The JSON helpers at the
 * bottom turn missing, null or wrongly typed fields into null rather than failing.
 */
package tech.selrarel.sbassist.adapters.outbound.provider

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApi
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.domain.catalog.ModelCatalogFreshness
import tech.selrarel.sbassist.domain.catalog.ModelEffort
import tech.selrarel.sbassist.domain.catalog.ModelId
import tech.selrarel.sbassist.domain.catalog.ModelLabel
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderModelCatalog
import tech.selrarel.sbassist.domain.catalog.ProviderModelRecord
import tech.selrarel.sbassist.domain.catalog.ProviderObservationFreshness
import tech.selrarel.sbassist.domain.catalog.ProviderStatusError
import tech.selrarel.sbassist.domain.catalog.ProviderStatusRecord
import tech.selrarel.sbassist.ports.ProviderPort

/**
 * Parse and hold provider facts.
 */
class ServerProviderAdapter(
    private val api: SecondBrainApi,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ProviderPort {
    private val mutableProviders = MutableStateFlow<List<ProviderStatusRecord>>(emptyList())
    val providers: StateFlow<List<ProviderStatusRecord>> = mutableProviders.asStateFlow()
    /**
     * Entries are created on first observe or refresh and never removed, so an observer that
     * subscribes before any fetch sees null until a catalog is published.
     */
    private val modelFlows = ConcurrentHashMap<ProviderId, MutableStateFlow<ProviderModelCatalog?>>()
    /**
     * A refresh compares its token with this counter after the network call. If call A takes token
     * 1 and call B takes token 2, A's result is dropped when it finishes, because the counter now
     * reads 2.
     */
    private val providerGeneration = AtomicLong(0)
    /**
     * These counters are per provider, so refreshing one provider's models never supersedes a
     * refresh of another provider.
     */
    private val modelGenerations = ConcurrentHashMap<ProviderId, AtomicLong>()

    override fun observeAvailability(): Flow<List<ProviderStatusRecord>> = providers

    /**
     * Returns a read-only view of the same flow that refreshModels writes, so observers see every
     * published catalog.
     */
    override fun observeModels(provider: ProviderId): Flow<ProviderModelCatalog?> = modelFlow(provider).asStateFlow()

    /**
     * With force set, the query ?refresh=1 is appended to the request path.
     */
    override suspend fun refresh(force: Boolean) {
        val token = providerGeneration.incrementAndGet()
        try {
            val parsed =
                withContext(io) {
                    parseProviders(
                        api.getJson("/api/providers${if (force) "?refresh=1" else ""}"),
                    )
                }
            // Only the most recent refresh may publish its result.
            if (providerGeneration.get() == token) {
                mutableProviders.value = parsed
            }
        } catch (failure: SecondBrainApiException) {
            // The last known list is kept, but every record is marked STALE with
            // STATUS_UNAVAILABLE. A revoked pairing or a superseded call leaves the list
            // untouched, and the exception is rethrown in every case.
            if (failure.failure != ApiFailure.PAIRING_REVOKED && providerGeneration.get() == token) {
                mutableProviders.value =
                    mutableProviders.value.map {
                        it.copy(
                            observationFreshness = ProviderObservationFreshness.STALE,
                            safeError = ProviderStatusError.STATUS_UNAVAILABLE,
                        )
                    }
            }
            throw failure
        }
    }

    override suspend fun refreshModels(
        provider: ProviderId,
        force: Boolean,
    ): ProviderModelCatalog {
        // UNKNOWN is rejected before any flow or counter is created for it, since wireId has no
        // path segment for it.
        require(provider != ProviderId.UNKNOWN)
        val target = modelFlow(provider)
        val generation = modelGenerations.getOrPut(provider) { AtomicLong(0) }
        val token = generation.incrementAndGet()
        return try {
            val parsed =
                withContext(io) {
                    parseModels(
                        provider,
                        api.getJson(
                            "/api/providers/${provider.wireId()}/models${if (force) "?refresh=1" else ""}",
                        ),
                    )
                }
            if (generation.get() == token) {
                target.value = parsed
                parsed
            } else {
                // A superseded call does not write to the flow. It returns whatever is currently
                // published, or its own parse if nothing has been published yet.
                target.value ?: parsed
            }
        } catch (failure: SecondBrainApiException) {
            if (failure.failure != ApiFailure.PAIRING_REVOKED && generation.get() == token) {
                // If no catalog was ever published, the value stays null instead of becoming an
                // empty stale catalog.
                target.value = target.value?.copy(freshness = ModelCatalogFreshness.STALE)
            }
            throw failure
        }
    }

    private fun modelFlow(provider: ProviderId) = modelFlows.getOrPut(provider) { MutableStateFlow<ProviderModelCatalog?>(null) }

    private fun parseProviders(payload: JSONObject): List<ProviderStatusRecord> {
        val rows = payload.requiredArray("providers", MAX_PROVIDERS)
        // Only recognised ids are checked for duplicates. Several rows that map to UNKNOWN all
        // survive, but a repeated known id goes to protocol().
        val providers = LinkedHashSet<ProviderId>()
        return rows.objects().map { row ->
            ProviderStatusAcl
                .toDomain(
                    ProviderStatusTransportDto(
                        id = row.optString("id"),
                        defaultModel = row.optionalString("defaultModel"),
                        credential = row.optionalString("credential"),
                        auth = row.optionalString("auth"),
                        access = row.optionalString("access"),
                        plan = row.optionalString("plan"),
                        quota = row.optionalString("quota"),
                        runtime = row.optionalString("runtime"),
                        freshness = row.optionalString("freshness"),
                        checkedAt = row.optionalLong("checkedAt"),
                        error = row.optionalString("error"),
                    ),
                ).also { record ->
                    if (record.provider != ProviderId.UNKNOWN && !providers.add(record.provider)) protocol()
                }
        }
    }

    private fun parseModels(
        provider: ProviderId,
        payload: JSONObject,
    ): ProviderModelCatalog {
        val rows = payload.requiredArray("models", MAX_MODELS)
        val ids = LinkedHashSet<String>()
        // Rows whose id is missing or fails to parse are dropped, and so are rows that repeat an
        // id. When an id repeats, the first occurrence is kept.
        val models =
            rows.objects().mapNotNull { row ->
                val id =
                    ModelId
                        .parse(row.optionalString("id"))
                        ?.takeIf { ids.add(it.value) } ?: return@mapNotNull null
                // Fall back to the identifier when no label is supplied.
                val label =
                    ModelLabel
                        .parse(row.optionalString("label"))
                        ?: ModelLabel
                            .parse(id.value)
                // The label is null only when neither the supplied label nor the id text parses as
                // a label, and such a row is dropped.
                ProviderModelRecord(
                    id = id,
                    label = label ?: return@mapNotNull null,
                    efforts =
                        row
                            .optJSONArray("efforts")
                            ?.strings(MAX_EFFORTS)
                            ?.mapNotNull { ModelEffort.parse(it) }
                            ?.distinct()
                            .orEmpty(),
                    defaultEffort = ModelEffort.parse(row.optionalString("defaultEffort")),
                    available = row.optionalBoolean("available"),
                )
            }
        // A negative, fractional or absent fetchedAt becomes 0.
        val fetchedAt = payload.optionalLong("fetchedAt")?.takeIf { it >= 0 } ?: 0L
        // The stale flag defaults to true, so a payload without it yields a STALE catalog.
        return ProviderModelCatalog(
            provider = provider,
            models = models,
            fetchedAt = fetchedAt,
            freshness = if (payload.optBoolean("stale", true)) ModelCatalogFreshness.STALE else ModelCatalogFreshness.FRESH,
        )
    }

    companion object {
        private const val MAX_PROVIDERS = 16
        private const val MAX_MODELS = 512
        private const val MAX_EFFORTS = 16
    }
}

/**
 * Maps each provider to the path segment used in the models request URL.
 */
private fun ProviderId.wireId(): String = when (this) {
    ProviderId.CLAUDE -> "claude"
    ProviderId.CODEX -> "codex"
    ProviderId.COPILOT -> "copilot"
    ProviderId.OPENCODE -> "opencode"
    ProviderId.UNKNOWN -> error("unknown provider")
}

/**
 * Any element that is not a JSON object is passed to protocol() instead of being skipped.
 */
private fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> optJSONObject(index) ?: protocol() }

/**
 * An array longer than max is rejected as a whole, while non-string entries within the limit are
 * skipped silently.
 */
private fun JSONArray.strings(max: Int): List<String> {
    if (length() > max) protocol()
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index)
            if (value is String) add(value)
        }
    }
}

/**
 * Values are not coerced, so "id": 5 gives null rather than "5".
 */
private fun JSONObject.optionalString(key: String): String? {
    return if (!has(key) || isNull(key)) null else opt(key) as? String
}

// Only finite numbers with an exact whole value are accepted.
private fun JSONObject.optionalLong(key: String): Long? {
    return if (!has(key) || isNull(key)) {
        null
    } else {
        // Numeric strings such as "3" are not Numbers and give null. The value 3.0 gives 3, while
        // 3.5 gives null because 3.5 differs from 3.0, and infinity fails the isFinite check.
        val value = opt(key) as? Number ?: return null
        val double = value.toDouble()
        val long = value.toLong()
        if (double.isFinite() && double == long.toDouble()) long else null
    }
}

/**
 * Only true JSON booleans count, so the string "true" gives null.
 */
private fun JSONObject.optionalBoolean(key: String): Boolean? =
    if (!has(key) || isNull(key)) null else opt(key) as? Boolean

