/*
 * Stores serialized voice-turn metrics as newline-separated lines under one preferences key;
 * append, latest and export each re-read the full list.
 */
package tech.selrarel.sbassist

import android.content.SharedPreferences
import androidx.core.content.edit

internal class VoiceMetricsStore(
    private val prefs: SharedPreferences,
) {
    fun append(metrics: VoiceTurnMetrics) {
        val values = lines()
        prefs.edit {
            putString(KEY, retainMetricHistory(values, metrics.serialize()).joinToString("\n"))
        }
    }

    fun latest(): String? = lines().lastOrNull()

    fun exportJson(): String = diagnosticsJson(lines())

    /**
     * Blank lines are dropped, so a missing or empty value gives an empty list.
     */
    private fun lines(): List<String> =
        prefs.getString(KEY, "").orEmpty()
            .lineSequence()
            .filter(String::isNotBlank)
            .toList()

    private companion object {
        const val KEY = "voiceMetrics"
    }
}
