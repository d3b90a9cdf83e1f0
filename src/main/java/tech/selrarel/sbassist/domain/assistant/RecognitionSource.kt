/*
 * Enumerates three recognition source values: SELECTING, DEVICE and SECOND_BRAIN_SERVER.
 */
package tech.selrarel.sbassist.domain.assistant

enum class RecognitionSource {
  SELECTING,
  DEVICE,
  SECOND_BRAIN_SERVER,
}
