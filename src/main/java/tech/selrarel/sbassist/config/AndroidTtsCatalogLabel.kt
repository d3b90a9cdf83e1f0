package tech.selrarel.sbassist.config

import java.util.concurrent.ConcurrentHashMap
import tech.selrarel.sbassist.domain.voice.TtsEngineCandidate

/**
 * Labels of installed TTS engine packages, as last discovered by AndroidTtsCatalog. A package not
 * seen yet is shown by its package name.
 */
internal object AndroidTtsCatalogLabel {
    private val labels = ConcurrentHashMap<String, String>()

    fun remember(engines: List<TtsEngineCandidate>) {
        engines.forEach { labels[it.packageName] = it.label }
    }

    fun label(mode: String): String = labels[mode] ?: mode
}
