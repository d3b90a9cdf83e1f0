package tech.selrarel.sbassist.adapters.outbound.history

import java.text.BreakIterator
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.domain.catalog.ModelId
import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.history.HistoryTurnStatus

/**
 * Tab, line feed and carriage return stay allowed; other C0 controls and DEL fail the payload.
 */
private val FORBIDDEN_HISTORY_CONTROLS = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]")
private val SAFE_METADATA_TOKEN = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

internal fun JSONObject.requiredArray(key: String, max: Int): JSONArray {
    val array = optJSONArray(key) ?: protocol()
    // A missing key, or more than max elements, fails the whole payload.
    if (array.length() > max) protocol()
    return array
}

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { optJSONObject(it) ?: protocol() }
internal fun JSONObject.string(key: String): String = opt(key) as? String ?: protocol()
/**
 * A missing key and JSON null both give null; a present non-string value fails.
 */
internal fun JSONObject.optionalString(key: String): String? = if (!has(key) || isNull(key)) null else (opt(key) as? String ?: protocol())
internal fun JSONObject.optionalSafeToken(key: String): String? = optionalString(key)?.also {
    if (it.isEmpty() || it.length > 64 || !SAFE_METADATA_TOKEN.matches(it)) protocol()
}

// Accepts only finite numbers that are exactly representable as a Long.
internal fun JSONObject.exactLong(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    val number = opt(key) as? Number ?: protocol()
    val value = number.toDouble()
    val long = number.toLong()
    // Fractions fail: 1.5 truncates to 1, and 1.0 differs from 1.5. NaN and infinities fail the
    // magnitude check.
    return long.takeIf { Math.abs(value) <= Double.MAX_VALUE && value == long.toDouble() } ?: protocol()
}

internal fun timestamp(value: String): Long = try {
    Instant.parse(value).toEpochMilli()
} catch (_: DateTimeParseException) {
    protocol()
}

internal fun summaryText(value: String, max: Int, allowEmpty: Boolean = false): String {
    // Limits length by grapheme, unlike historyContent, which limits code points. Whitespace-only
    // text passes only when allowEmpty is true.
    if (value.graphemeCount() > max || FORBIDDEN_HISTORY_CONTROLS.containsMatchIn(value) || (!allowEmpty && value.isBlank())) protocol()
    return value
}
internal fun historyContent(value: String, max: Int): String =
    value.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= max && !FORBIDDEN_HISTORY_CONTROLS.containsMatchIn(it) }
        ?: protocol()
private fun String.graphemeCount(): Int {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).also { it.setText(this) }
    var count = 0; val start = iterator.first()
    // Counts user-perceived characters, so a multi-code-point emoji counts once; empty text counts
    // zero.
    while (start != BreakIterator.DONE && iterator.next() != BreakIterator.DONE) count++
    return count
}

internal fun turnStatus(raw: String) = when (raw) {
    "running" -> HistoryTurnStatus.RUNNING
    "completed" -> HistoryTurnStatus.COMPLETED
    "failed" -> HistoryTurnStatus.FAILED
    "cancelled" -> HistoryTurnStatus.CANCELLED
    else -> protocol()
}
/**
 * Unrecognized providers become UNKNOWN instead of failing, unlike unknown turn statuses.
 */
internal fun provider(raw: String) = when (raw) {
    "claude" -> ProviderId.CLAUDE; "opencode" -> ProviderId.OPENCODE; "codex" -> ProviderId.CODEX
    "copilot" -> ProviderId.COPILOT; else -> ProviderId.UNKNOWN
}
internal fun model(raw: String): ModelIdentity = ModelId.parse(raw)?.let(ModelIdentity::Known) ?: ModelIdentity.Unknown

// Rejects a malformed server history payload.
internal fun protocol(): Nothing = throw SecondBrainApiException(ApiFailure.PROTOCOL)
