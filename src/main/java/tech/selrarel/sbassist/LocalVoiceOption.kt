/*
 * One text-to-speech voice as offered to LocalTtsPolicy.chooseVoice.
 */
package tech.selrarel.sbassist

internal data class LocalVoiceOption(
    val name: String,
    val localeTag: String,
    val quality: Int,
    val requiresNetwork: Boolean,
)
