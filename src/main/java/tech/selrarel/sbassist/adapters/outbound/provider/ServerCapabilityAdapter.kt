/*
 * Fetches the capability payload on the io dispatcher, validates it strictly into a
 * CapabilitySnapshot, and publishes it through a StateFlow that observers read. Only refresh()
 * writes the snapshot: a successful parse replaces it, and a revoked pairing clears it to null
 * before the exception is rethrown. The JSONObject helpers return null for values that are absent
 * or of the wrong type, and protocol() throws a PROTOCOL failure when a required value is missing,
 * too long or out of bounds.
 */
package tech.selrarel.sbassist.adapters.outbound.provider

import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApi
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.domain.catalog.ToolCapabilityRecord
import tech.selrarel.sbassist.ports.CapabilityPort
import tech.selrarel.sbassist.ports.CapabilitySnapshot

class ServerCapabilityAdapter(
    private val api: SecondBrainApi,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : CapabilityPort {

    private val mutableSnapshot = MutableStateFlow<CapabilitySnapshot?>(null)
    val snapshot: StateFlow<CapabilitySnapshot?> = mutableSnapshot.asStateFlow()
    override fun observeCapabilities(): Flow<CapabilitySnapshot?> = snapshot

    override suspend fun refresh(): CapabilitySnapshot = try {
        // Errors that protocol() throws while parsing are SecondBrainApiException too, so they
        // reach the catch below. They keep the previous snapshot, because the value is set only
        // after parsing succeeds.
        withContext(io) { parse(api.getJson("/api/mobile/capabilities")) }.also {
            mutableSnapshot.value = it
        }
    } catch (error: SecondBrainApiException) {
        if (error.failure == ApiFailure.PAIRING_REVOKED) mutableSnapshot.value = null
        throw error
    }

    private fun parse(payload: JSONObject): CapabilitySnapshot {
        // A missing, fractional or non-positive checkedAt is a protocol error; for example, both 0
        // and 1.5 throw.
        val checkedAt = payload.exactLong("checkedAt")
            ?.takeIf { it > 0L } ?: protocol()
        return CapabilitySnapshot(
            phoneTools = records(payload.requiredArray("phoneTools", MAX_PHONE_ROWS), expectProvider = true),
            serverTools = records(payload.requiredArray("serverTools", MAX_SERVER_ROWS), expectProvider = false),
            checkedAtEpochMillis = checkedAt,
        )
    }

    /**
     * One bad row fails the whole snapshot; rows are never skipped.
     */
    private fun records(array: JSONArray, expectProvider: Boolean): List<ToolCapabilityRecord> =
        (0 until array.length()).map { index ->
            val row = array.optJSONObject(index) ?: protocol()
            val provider = row.optionalBoundedString("provider")
            // Rows that expect a provider must carry one; the others must not.
            if ((provider == null) == expectProvider) protocol()
            // A toolCount outside 0..10000, such as -1 or 10001, becomes null rather than
            // throwing.
            ProviderStatusAcl.capabilityToDomain(
                ToolCapabilityTransportDto(
                    id = row.requiredString("id"),
                    capability = row.optionalBoundedString("capability"),
                    provider = provider,
                    toolCount = row.exactLong("toolCount")?.takeIf { it in 0..MAX_TOOL_COUNT }?.toInt(),
                    availability = row.optionalBoundedString("availability"),
                )
            )
        }

    private companion object {
        const val MAX_PHONE_ROWS = 16
        const val MAX_SERVER_ROWS = 64
        const val MAX_TOOL_COUNT = 10_000
    }
}

/**
 * A key that is absent, not an array or too long throws; for example, 17 phoneTools rows exceed
 * MAX_PHONE_ROWS.
 */
internal fun JSONObject.requiredArray(key: String, max: Int): JSONArray =
    optJSONArray(key)?.takeIf { it.length() <= max } ?: protocol()

internal fun JSONObject.requiredString(key: String): String =
    optionalBoundedString(key)?.takeIf { it.length <= 160 } ?: protocol()

internal fun JSONObject.optionalBoundedString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    // A number or other non-string value yields null rather than an error, and so does a string
    // over 160 characters.
    val value = opt(key) as? String ?: return null
    return value.takeIf { it.length <= 160 }
}

// Accepts only finite numbers that hold an exact whole value.
internal fun JSONObject.exactLong(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key) as? Number ?: return null
    val decimal = value.toDouble()
    val whole = value.toLong()
    // Converting back to Double also rejects values beyond the Long range: 1e19 clamps to
    // Long.MAX_VALUE, whose Double differs from 1e19, so the result is null.
    return whole.takeIf { abs(decimal) <= Double.MAX_VALUE && decimal == it.toDouble() }
}

/**
 * Its Nothing type lets callers use it after ?: as an expression.
 */
internal fun protocol(): Nothing = throw SecondBrainApiException(ApiFailure.PROTOCOL)
