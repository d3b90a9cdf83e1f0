/*
 * Outcomes of one recognition callback: deliver text, keep waiting, report no speech, or ignore.
 */
package tech.selrarel.sbassist

internal sealed interface RecognitionOutcome {
    data class Deliver(val text: String) : RecognitionOutcome
    data object Pending : RecognitionOutcome
    data object NoSpeech : RecognitionOutcome
    data object Ignore : RecognitionOutcome
}
