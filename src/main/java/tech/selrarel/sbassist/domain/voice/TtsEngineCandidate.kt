/*
 * Describes one installed text-to-speech engine offered to the selection policy.
 */
package tech.selrarel.sbassist.domain.voice

data class TtsEngineCandidate(
    val packageName: String,
    val label: String,
    val isSystemDefault: Boolean,
)
