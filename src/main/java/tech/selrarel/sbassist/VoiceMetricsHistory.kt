/*
 * Bounds voice-metric history to its newest 20 lines and exports those lines as an indented JSON
 * array.
 */
package tech.selrarel.sbassist

import org.json.JSONArray
import org.json.JSONObject

/**
 * With 20 existing entries, adding one drops the oldest.
 */
internal fun retainMetricHistory(
    existing: List<String>,
    next: String,
): List<String> = (existing + next).takeLast(20)

internal fun diagnosticsJson(lines: List<String>): String {
    val records = JSONArray()
    lines.takeLast(20).forEach { line ->
        // Lines that are not valid JSON objects are skipped.
        runCatching { JSONObject(line) }
            .getOrNull()
            ?.let(records::put)
    }
    return records.toString(2)
}
