@file:JvmName("ServerCapabilityAdapterKt")

package tech.selrarel.sbassist.adapters.outbound.provider

import org.json.JSONArray
import org.json.JSONObject
import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import kotlin.math.abs

/**
 * A missing key, or an array with more than max entries, fails rather than being cut short.
 */
internal fun JSONObject.requiredArray(key: String, max: Int): JSONArray =
    optJSONArray(key)?.takeIf { it.length() <= max } ?: protocol()

internal fun JSONObject.requiredString(key: String): String =
    optionalBoundedString(key)?.takeIf { it.length <= 160 } ?: protocol()

/**
 * Non-string values and strings over 160 characters read as absent, just like null.
 */
internal fun JSONObject.optionalBoundedString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key) as? String ?: return null
    return value.takeIf { it.length <= 160 }
}

// Accepts only finite numbers that hold an exact whole value.
internal fun JSONObject.exactLong(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key) as? Number ?: return null
    val decimal = value.toDouble()
    val whole = value.toLong()
    // 3.5 gives null because 3 differs from 3.5; NaN never equals itself and infinity fails the
    // bound.
    return whole.takeIf { abs(decimal) <= Double.MAX_VALUE && decimal == it.toDouble() }
}

internal fun protocol(): Nothing = throw SecondBrainApiException(ApiFailure.PROTOCOL)
