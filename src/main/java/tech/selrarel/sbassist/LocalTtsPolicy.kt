/*
 * Bounds text-to-speech rate and pitch, and picks a voice by delegating to TtsSelectionPolicy,
 * then mapping the chosen candidate back to its original option by name.
 */
package tech.selrarel.sbassist

import tech.selrarel.sbassist.domain.voice.TtsSelectionPolicy
import tech.selrarel.sbassist.domain.voice.TtsVoiceCandidate

internal object LocalTtsPolicy {
    const val MIN_RATE = 0.75f
    const val MAX_RATE = 1.20f
    const val MIN_PITCH = 0.85f
    const val MAX_PITCH = 1.15f
    const val RECOMMENDED_RATE = 0.95f
    const val RECOMMENDED_PITCH = 0.95f

    /**
     * If several options share a name, the first one in iteration order is returned.
     */
    fun chooseVoice(voices: Collection<LocalVoiceOption>, savedName: String?): LocalVoiceOption? =
        TtsSelectionPolicy.chooseVoice(
            voices.map { TtsVoiceCandidate(it.name, it.localeTag, it.quality, it.requiresNetwork) },
            savedName,
        )?.let { selected ->
            voices.firstOrNull { it.name == selected.name }
        }

    /**
     * NaN or infinite input gives the recommended value; for example, 1.5 becomes 1.20 and 0.5
     * becomes 0.75.
     */
    fun clampRate(value: Float): Float = if (value.isFinite()) value.coerceIn(MIN_RATE, MAX_RATE) else RECOMMENDED_RATE

    fun clampPitch(value: Float): Float = if (value.isFinite()) value.coerceIn(MIN_PITCH, MAX_PITCH) else RECOMMENDED_PITCH
}
