/*
 * Orders text-to-speech engines and picks an offline Swedish voice. engineChain lists the explicit
 * package, then the other engines with the system default first, then the Google package if
 * installed, then null. enginePlan splits that chain into a first choice and the rest.
 */
package tech.selrarel.sbassist.domain.voice

import java.util.Locale

object TtsSelectionPolicy {
    fun enginePlan(
        explicitPackage: String?,
        engines: Collection<TtsEngineCandidate>,
        googlePackage: String,
    ): TtsEnginePlan {
        val chain = engineChain(explicitPackage, engines, googlePackage)
        // The first choice is the trimmed explicit package, else the system default engine, else
        // the head of the chain.
        val preferred = explicitPackage?.trim()?.takeIf { it.isNotEmpty() }
            ?: engines.firstOrNull { it.isSystemDefault && it.packageName.isNotBlank() }?.packageName
            ?: chain.firstOrNull()
        // Example: explicit "a", system default "b": chain [a, b, null], preferred [a], remaining
        // [b].
        val hasSystemDefault = engines.any { it.isSystemDefault && it.packageName.isNotBlank() }
        // The null (platform default) entry is only kept when no system default engine is known.
        return TtsEnginePlan(
            preferred = listOf(preferred),
            remaining = chain.filter { it != preferred && (it != null || !hasSystemDefault) },
        )
    }

    fun engineChain(
        explicitPackage: String?,
        engines: Collection<TtsEngineCandidate>,
        googlePackage: String,
    ): List<String?> {
        val installed = engines
            .filter { it.packageName.isNotBlank() }
            .distinctBy { it.packageName }
        // A linked set keeps insertion order and drops repeats, so an explicit package that is
        // also installed appears once, first.
        val chain = linkedSetOf<String?>()
        explicitPackage?.trim()?.takeIf { it.isNotEmpty() }?.let(chain::add)
        installed
            .filterNot { it.packageName == googlePackage }
            .sortedWith(
                compareByDescending<TtsEngineCandidate> { it.isSystemDefault }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
                    .thenBy { it.packageName },
            )
            .forEach { chain.add(it.packageName) }
        if (installed.any { it.packageName == googlePackage }) chain.add(googlePackage)
        chain.add(null)
        return chain.toList()
    }

    fun chooseVoice(voices: Collection<TtsVoiceCandidate>, savedName: String?): TtsVoiceCandidate? {
        val swedish = voices.filter { !it.requiresNetwork && Locale.forLanguageTag(it.localeTag).language == "sv" }
        // A saved name wins only among offline Swedish voices; otherwise the highest quality is
        // chosen, with ties going to the later name.
        return swedish.firstOrNull { it.name == savedName }
            ?: swedish.maxWithOrNull(compareBy<TtsVoiceCandidate> { it.quality }.thenBy { it.name })
    }
}
