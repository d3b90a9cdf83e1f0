/*
 * Loads and saves the assistant settings in a private SharedPreferences store and normalizes
 * values on both paths. load reads each key with a default, and falls back to the default server
 * if cleaning the stored origin throws. It derives the TTS mode from both the ttsMode and
 * ttsEngine keys. save normalizes a copy, writes the voice preferences, then commits the remaining
 * keys in one synchronous batch and returns the copy. Both methods lock the same instance.
 */
package tech.selrarel.sbassist.adapters.outbound.persistence

import android.content.Context
import tech.selrarel.sbassist.AgentDefaults
import tech.selrarel.sbassist.LocalTtsPolicy
import tech.selrarel.sbassist.auth.migrateOfficialServerOrigin
import tech.selrarel.sbassist.auth.normalizeHttpsOrigin
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.loadVoicePreferences
import tech.selrarel.sbassist.persistVoicePreferences

/**
 * Synchronous SharedPreferences access for the assistant settings.
 */
internal class AndroidSettingsRepository(context: Context) {
    /**
     * The application context is used so the repository never keeps an Activity alive.
     */
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun load(): AssistantSettings {
        // Any exception from normalizing or migrating the stored origin yields DEFAULT_SERVER
        // instead of failing the whole load.
        val server = runCatching {
            migrateOfficialServerOrigin(
                normalizeHttpsOrigin(preferences.getString("serverUrl", DEFAULT_SERVER).orEmpty()),
            )
        }.getOrElse { DEFAULT_SERVER }
        return AssistantSettings(
            serverOrigin = server,
            provider = AgentDefaults.provider(preferences.getString("provider", null)),
            model = preferences.getString("model", null)?.trim().takeUnless { it.isNullOrEmpty() },
            effort = preferences.getString("effort", null)?.trim().takeUnless { it.isNullOrEmpty() },
            interactionMode = InteractionMode.fromPersisted(
                preferences.getString("interactionMode", InteractionMode.AUTO.persisted),
            ),
            voice = loadVoicePreferences(preferences),
            ttsMode = resolveTtsMode(
                preferences.getString("ttsMode", null),
                preferences.getString("ttsEngine", null),
            ),
            ttsVoiceName = preferences.getString("ttsVoice", null),
            ttsRate = LocalTtsPolicy.clampRate(preferences.getFloat("ttsRate", LocalTtsPolicy.RECOMMENDED_RATE)),
            ttsPitch = LocalTtsPolicy.clampPitch(preferences.getFloat("ttsPitch", LocalTtsPolicy.RECOMMENDED_PITCH)),
            speakAnswers = preferences.getBoolean("speakBack", true),
            followUp = preferences.getBoolean("followUp", true),
            allowWhileLocked = preferences.getBoolean("allowLocked", false),
        )
    }

    /**
     * Shares the instance lock with load, so a load never interleaves with a save on the same
     * repository.
     */
    @Synchronized
    fun save(value: AssistantSettings): AssistantSettings {
        val normalized = value.copy(
            serverOrigin = migrateOfficialServerOrigin(normalizeHttpsOrigin(value.serverOrigin)),
            provider = AgentDefaults.provider(value.provider),
            model = value.model?.trim()?.takeUnless { it.isEmpty() },
            effort = value.effort?.trim()?.takeUnless { it.isEmpty() },
            ttsMode = when {
                // Other values are kept only if they look like a package name, so "x" (too short
                // for TTS_PACKAGE) is stored as "auto".
                value.ttsMode == "builtin" || value.ttsMode == "auto" -> value.ttsMode
                value.ttsMode.matches(TTS_PACKAGE) -> value.ttsMode
                else -> "auto"
            },
            ttsRate = LocalTtsPolicy.clampRate(value.ttsRate),
            ttsPitch = LocalTtsPolicy.clampPitch(value.ttsPitch),
        )
        // Voice preferences go through their own helper before the batch below, not as part of its
        // commit.
        persistVoicePreferences(preferences, normalized.voice)
        // commit is synchronous and reports success, which check turns into an
        // IllegalStateException when it fails.
        val saved = preferences.edit()
            .putString("serverUrl", normalized.serverOrigin)
            .putString("provider", normalized.provider)
            .putString("model", normalized.model ?: "")
            .putString("effort", normalized.effort ?: "")
            .putString("interactionMode", normalized.interactionMode.persisted)
            .putString("ttsMode", normalized.ttsMode)
            .putString("ttsVoice", normalized.ttsVoiceName)
            .putFloat("ttsRate", normalized.ttsRate)
            .putFloat("ttsPitch", normalized.ttsPitch)
            .putBoolean("speakBack", normalized.speakAnswers)
            .putBoolean("followUp", normalized.followUp)
            .putBoolean("allowLocked", normalized.allowWhileLocked)
            .commit()
        check(saved) { "Kunde inte spara inställningarna." }
        return normalized
    }

    private companion object {
        const val PREFS_NAME = "sbassist"
        const val DEFAULT_SERVER = "https://assistant.example"
    }
}

/**
 * A letter followed by 2 to 159 letters, digits, dots or underscores, so a match is 3 to 160
 * characters long.
 */
internal val TTS_PACKAGE = Regex("[A-Za-z][A-Za-z0-9._]{2,159}")

/**
 * Precedence: "builtin" or "auto" are kept, "android" takes the valid engine or "auto", then any
 * package-like mode, then a valid engine, else "auto". For example, null with " com.a.tts " gives
 * "com.a.tts", and "android" with "ab" gives "auto".
 */
internal fun resolveTtsMode(current: String?, legacyEngine: String?): String {
    val mode = current?.trim().orEmpty()
    val engine = legacyEngine?.trim()?.takeIf { it.matches(TTS_PACKAGE) }
    return when {
        mode == "builtin" || mode == "auto" -> mode
        mode == "android" && engine == null -> "auto"
        // engine is non-null here because the branch above handled the null case.
        mode == "android" -> engine!!
        mode.matches(TTS_PACKAGE) -> mode
        engine != null -> engine
        else -> "auto"
    }
}
