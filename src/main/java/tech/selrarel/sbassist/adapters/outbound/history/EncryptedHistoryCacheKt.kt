@file:JvmName("EncryptedHistoryCacheKt")

package tech.selrarel.sbassist.adapters.outbound.history

import java.text.BreakIterator
import java.util.Locale
import kotlin.text.Regex
import org.json.JSONObject

/**
 * Matches C0 control characters except tab, LF and CR, plus DEL.
 */
internal val CACHE_CONTROL = Regex("""[\u0000-\u0008\u000b\u000c\u000e-\u001f\u007f]""")

/**
 * Matches the exact constant name. An unknown name throws.
 */
internal inline fun <reified T : Enum<T>> enum(name: String): T =
    enumValues<T>().firstOrNull { it.name == name }
        ?: throw IllegalStateException("invalid enum")

/**
 * An absent or null value gives null, but a present unknown name still throws.
 */
private inline fun <reified T : Enum<T>> JSONObject.optionalEnum(key: String): T? =
    optionalString(this, key)?.let { value ->
        enumValues<T>().firstOrNull { it.name == value } ?: throw IllegalStateException("invalid enum")
    }

internal fun optionalString(json: JSONObject, key: String): String? =
    if (json.has(key) && !json.isNull(key)) json.getString(key) else null

internal fun optionalLong(json: JSONObject, key: String): Long? =
    if (json.has(key) && !json.isNull(key)) json.getLong(key) else null

internal fun nonNegativeLong(json: JSONObject, key: String): Long =
    json.getLong(key).also { value ->
        require(value >= 0L)
    }

/**
 * Counts user-perceived characters. For example, "e" followed by U+0301 has length 2 but counts as
 * 1. An empty string gives 0.
 */
internal fun graphemeCount(value: String): Int {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(value)
    var count = 0
    var start = iterator.first()
    while (start != BreakIterator.DONE) {
        val end = iterator.next()
        if (end == BreakIterator.DONE) break
        count += 1
        start = end
    }
    return count
}
