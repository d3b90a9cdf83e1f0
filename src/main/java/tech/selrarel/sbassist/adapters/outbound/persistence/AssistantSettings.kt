/*
 * Immutable snapshot of every assistant setting; the repository's load builds it and save returns
 * a normalized copy, with null model or effort meaning none is set.
 */
package tech.selrarel.sbassist.adapters.outbound.persistence

import tech.selrarel.sbassist.VoicePreferences
import tech.selrarel.sbassist.domain.mode.InteractionMode

internal data class AssistantSettings(
    val serverOrigin: String,
    val provider: String,
    val model: String?,
    val effort: String?,
    val interactionMode: InteractionMode,
    val voice: VoicePreferences,
    val ttsMode: String,
    val ttsVoiceName: String?,
    val ttsRate: Float,
    val ttsPitch: Float,
    val speakAnswers: Boolean,
    val followUp: Boolean,
    val allowWhileLocked: Boolean,
)
