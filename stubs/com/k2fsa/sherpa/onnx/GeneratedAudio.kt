// Stand-in for the outside library com.k2fsa.sherpa.onnx (sherpa-onnx TTS), which no registry here
// serves. Not its code: written from the project's calls (tts/SherpaNeuralSynthesizer) with only the
// members the project uses.
package com.k2fsa.sherpa.onnx

/** Mono float PCM in [-1, 1] at [sampleRate]. */
class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)
