package tech.selrarel.sbassist.adapters.outbound.provider

import org.json.JSONArray
import org.json.JSONObject
import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.domain.catalog.ProviderId

/**
 * UNKNOWN has no wire id and throws IllegalStateException, so it is never sent as a value.
 */
private fun ProviderId.wireId(): String = when (this) {
    ProviderId.CLAUDE -> "claude"
    ProviderId.CODEX -> "codex"
    ProviderId.COPILOT -> "copilot"
    ProviderId.OPENCODE -> "opencode"
    ProviderId.UNKNOWN -> error("unknown provider")
}

/**
 * A missing or oversized array is a protocol failure.
 */
private fun JSONObject.requiredArray(key: String, max: Int): JSONArray {
    val value = optJSONArray(key) ?: protocol()
    if (value.length() > max) protocol()
    return value
}

/**
 * A single non-object element fails the whole array.
 */
private fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> optJSONObject(index) ?: protocol() }

private fun JSONArray.strings(max: Int): List<String> {
    if (length() > max) protocol()
    return buildList {
        for (index in 0 until length()) {
            // Non-string entries are silently dropped, so the list can be shorter than the array;
            // only exceeding max is a protocol failure.
            val value = opt(index)
            if (value is String) add(value)
        }
    }
}

private fun JSONObject.optionalString(key: String): String? {
    return if (!has(key) || isNull(key)) null else opt(key) as? String
}

// Only finite numbers with an exact whole value are accepted.
private fun JSONObject.optionalLong(key: String): Long? {
    return if (!has(key) || isNull(key)) {
        null
    } else {
        // A non-number gives null, not a protocol failure; 3.0 gives 3, 2.5 gives null.
        val value = opt(key) as? Number ?: return null
        val double = value.toDouble()
        val long = value.toLong()
        if (double.isFinite() && double == long.toDouble()) long else null
    }
}

private fun JSONObject.optionalBoolean(key: String): Boolean? =
    if (!has(key) || isNull(key)) null else opt(key) as? Boolean

private fun protocol(): Nothing = throw SecondBrainApiException(ApiFailure.PROTOCOL)
