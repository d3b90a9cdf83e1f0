/*
 * Holds tuned thread counts and preview cadence, checked when built, along with the model hash,
 * device key and time that decide whether the profile can still be reused.
 */
package tech.selrarel.sbassist.stt

data class CalibrationProfile(
    val finalThreads: Int,
    val previewThreads: Int,
    val previewCadenceMs: Long,
    val backend: InferenceBackend,
    val measuredAtMs: Long,
    val modelSha256: String,
    val deviceFingerprint: String
) {
    /**
     * Out-of-range values throw IllegalArgumentException, so stored data that breaks these rules
     * cannot be turned into a profile.
     */
    init {
        require(finalThreads in setOf(2, 3, 4, 6))
        require(previewThreads in 1..finalThreads)
        require(previewCadenceMs in 500L..2_000L)
    }

    /**
     * A timestamp in the future, an age over MAX_AGE_MS, or any model or device mismatch makes the
     * profile unusable.
     */
    fun isUsable(
        nowMs: Long,
        currentModelSha256: String,
        currentDeviceFingerprint: String
    ): Boolean =
        nowMs >= measuredAtMs &&
            nowMs - measuredAtMs <= MAX_AGE_MS &&
            modelSha256 == currentModelSha256 &&
            deviceFingerprint == currentDeviceFingerprint

    companion object {
        const val MAX_AGE_MS = 30L * 24L * 60L * 60L * 1_000L

        fun safeDefault(
            measuredAtMs: Long,
            modelSha256: String,
            deviceFingerprint: String
        ) = CalibrationProfile(
            finalThreads = 4,
            previewThreads = 2,
            previewCadenceMs = 1_000L,
            backend = InferenceBackend.CPU,
            measuredAtMs = measuredAtMs,
            modelSha256 = modelSha256,
            deviceFingerprint = deviceFingerprint
        )
    }
}
