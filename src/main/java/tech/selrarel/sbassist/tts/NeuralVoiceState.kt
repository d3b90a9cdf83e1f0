/*
 * Lifecycle states that the model manager reports for a neural voice.
 */
package tech.selrarel.sbassist.tts

enum class NeuralVoiceState { READY, MISSING, CORRUPT, DOWNLOADING }
