/*
 * Chooses VULKAN only when it is built and verified faster, else CPU.
 */
package tech.selrarel.sbassist.stt

object BackendProbe {
    fun select(
        vulkanBuilt: Boolean,
        verifiedFaster: Boolean
    ): InferenceBackend = if (vulkanBuilt && verifiedFaster) {
        InferenceBackend.VULKAN
    } else InferenceBackend.CPU
}
