package tech.selrarel.sbassist.adapters.outbound.network

import java.io.BufferedReader
import org.json.JSONObject

/** Accepts only finite integral JSON numbers inside the supplied safe range. */
internal fun JSONObject.safeInt(name: String, range: IntRange): Int? {
    if (!has(name) || isNull(name)) return null
    // Only JSON numbers are accepted; a string such as "5" is rejected.
    val number = opt(name) as? Number ?: return null
    val value = number.toDouble()
    // NaN, infinities and fractions such as 2.5 are rejected.
    if (!value.isFinite() || value % 1.0 != 0.0) return null
    val longValue = number.toLong()
    // The range is checked on the Long before narrowing, so 4294967297 cannot wrap to 1.
    return longValue.toInt().takeIf { longValue in range }
}

internal fun JSONObject.optionalSafeInt(name: String, range: IntRange): Int? =
    if (has(name)) safeInt(name, range) else null

/**
 * Reads one line ended by LF, CR or CRLF, failing with a protocol error once the
 * line grows beyond [maxChars] characters. Returns null at end of stream when
 * nothing was read.
 */
internal fun BufferedReader.readBoundedLine(maxChars: Int): String? {
    val builder = StringBuilder(minOf(maxChars, 256))
    while (true) {
        val code = read()
        when (code) {
            -1 -> return if (builder.isEmpty()) null else builder.toString()
            '\n'.code -> return builder.toString()
            '\r'.code -> {
                mark(1)
                // Peeks one character to swallow the LF of a CRLF; otherwise reset leaves it for
                // the next line.
                if (read() != '\n'.code) reset()
                return builder.toString()
            }
            else -> {
                builder.append(code.toChar())
                if (builder.length > maxChars) throw SecondBrainApiException(ApiFailure.PROTOCOL)
            }
        }
    }
}
