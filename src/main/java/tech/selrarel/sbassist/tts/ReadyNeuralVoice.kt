package tech.selrarel.sbassist.tts

import java.io.File

/** A neural voice's directory together with its model, tokens and data directory. */
data class ReadyNeuralVoice(
    val directory: File,
    val model: File,
    val tokens: File,
    val dataDir: File,
)
