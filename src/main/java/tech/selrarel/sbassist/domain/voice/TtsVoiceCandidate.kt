/*
 * Holds a text-to-speech voice's name, locale, quality and network need.
 */
package tech.selrarel.sbassist.domain.voice

data class TtsVoiceCandidate(
    val name: String,
    val localeTag: String,
    val quality: Int,
    val requiresNetwork: Boolean,
)
