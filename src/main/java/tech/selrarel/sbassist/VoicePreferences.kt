/*
 * Holds the chosen speech engine, voice-flow settings, local model tier and vocabulary.
 */
package tech.selrarel.sbassist

internal data class VoicePreferences(
    val sttEngine: SttEngine,
    val flow: VoiceFlowConfig,
    val modelTier: LocalModelTier = LocalModelTier.FAST,
    val vocabulary: List<String> = emptyList(),
)
