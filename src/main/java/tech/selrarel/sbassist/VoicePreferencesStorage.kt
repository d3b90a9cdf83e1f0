/*
 * Loads, migrates, decodes and saves voice preferences under fixed preference keys. Loading
 * gathers raw values into a map and decodes them with defaults. Stored data that predates version
 * 2 is then rewritten, so the migration runs only once.
 */
package tech.selrarel.sbassist

import android.content.SharedPreferences
import androidx.core.content.edit
import tech.selrarel.sbassist.stt.VocabularyPrompt

const val KEY_VERSION = "voicePrefsVersion"
const val KEY_STT = "sttEngine"
const val KEY_AUTO_SEND = "autoSend"
const val KEY_ENDPOINT_MS = "endpointMs"
const val KEY_MODEL_TIER = "localModelTier"
const val KEY_VOCABULARY = "personalVocabulary"
const val CURRENT_VERSION = 2

internal fun loadVoicePreferences(prefs: SharedPreferences): VoicePreferences {
    // The contains checks turn a missing auto-send or endpoint value into null, letting decode
    // apply its own defaults.
    val loaded = decodeVoicePreferences(
        mapOf(
            KEY_VERSION to prefs.getInt(KEY_VERSION, 0),
            KEY_STT to prefs.getString(KEY_STT, null),
            KEY_AUTO_SEND to if (prefs.contains(KEY_AUTO_SEND)) prefs.getBoolean(KEY_AUTO_SEND, true) else null,
            KEY_ENDPOINT_MS to if (prefs.contains(KEY_ENDPOINT_MS)) prefs.getInt(KEY_ENDPOINT_MS, VoiceFlowConfig.DEFAULT_ENDPOINT_MS) else null,
            KEY_MODEL_TIER to prefs.getString(KEY_MODEL_TIER, null),
            KEY_VOCABULARY to prefs.getString(KEY_VOCABULARY, null),
        ),
    )
    // Older or unversioned data is written back in its current form, so the next load skips this
    // step.
    if (prefs.getInt(KEY_VERSION, 0) < CURRENT_VERSION) persistVoicePreferences(prefs, loaded)
    return loaded
}

/**
 * Normalizes the flow settings before writing, and saves the vocabulary as sanitized lines joined
 * by newlines.
 */
internal fun persistVoicePreferences(
    prefs: SharedPreferences,
    value: VoicePreferences,
) = value.copy(flow = value.flow.normalized()).let { voice ->
    prefs.edit {
        putInt(KEY_VERSION, CURRENT_VERSION)
        putString(KEY_STT, voice.sttEngine.persisted)
        putBoolean(KEY_AUTO_SEND, voice.flow.autoSend)
        putInt(KEY_ENDPOINT_MS, voice.flow.endpointMs)
        putString(KEY_MODEL_TIER, voice.modelTier.persisted)
        putString(KEY_VOCABULARY, VocabularyPrompt.sanitize(voice.vocabulary).joinToString("\n"))
    }
}

internal fun decodeVoicePreferences(values: Map<String, Any?>): VoicePreferences {
    // Values are cast with as?, so a missing or wrongly typed entry falls back to a default
    // instead of throwing.
    val version = values[KEY_VERSION] as? Int ?: 0
    // Preferences stored before the current version fall back to the local engine and fast tier.
    val stt = if (version < CURRENT_VERSION) SttEngine.LOCAL else SttEngine.fromPersisted(values[KEY_STT] as? String)
    // Vocabulary text is split back into lines, mirroring the newline join in
    // persistVoicePreferences.
    return VoicePreferences(
        stt,
        VoiceFlowConfig(
            autoSend = values[KEY_AUTO_SEND] as? Boolean ?: true,
            endpointMs = values[KEY_ENDPOINT_MS] as? Int ?: VoiceFlowConfig.DEFAULT_ENDPOINT_MS,
        ).normalized(),
        if (version < CURRENT_VERSION) LocalModelTier.FAST
        else LocalModelTier.fromPersisted(values[KEY_MODEL_TIER] as? String),
        VocabularyPrompt.sanitize((values[KEY_VOCABULARY] as? String).orEmpty().lines()),
    )
}
