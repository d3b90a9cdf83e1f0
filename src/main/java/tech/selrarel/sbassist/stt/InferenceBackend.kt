package tech.selrarel.sbassist.stt

/** Hardware backend used for speech inference. */
enum class InferenceBackend { CPU, VULKAN }
