// Stand-in for the outside library com.k2fsa.sherpa.onnx (sherpa-onnx TTS), which no registry here
// serves. Not its code: written from the project's calls (tts/SherpaNeuralSynthesizer) with only the
// members the project uses.
package com.k2fsa.sherpa.onnx

data class OfflineTtsVitsModelConfig(
    val model: String,
    val tokens: String,
    val dataDir: String,
    val noiseScale: Float,
    val noiseScaleW: Float,
    val lengthScale: Float,
)
