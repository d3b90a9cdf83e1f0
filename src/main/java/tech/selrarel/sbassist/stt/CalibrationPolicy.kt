/*
 * Turns benchmark samples into a CPU calibration profile by keeping the fastest valid run and
 * deriving preview settings from it.
 */
package tech.selrarel.sbassist.stt

object CalibrationPolicy {
    fun select(
        samples: List<CalibrationSample>,
        measuredAtMs: Long,
        modelSha256: String = "",
        deviceFingerprint: String = ""
    ): CalibrationProfile? {
        // The lowest real-time factor wins, and on a tie the run with fewer threads is kept.
        val valid = samples
            .filter { it.valid }
            .minWithOrNull(
                compareBy<CalibrationSample> { it.realTimeFactor }
                    .thenBy { it.threads }
            ) ?: return null
        // One fewer than the final count, clamped to 2..3, so 6 gives 3 and 2 gives 2.
        val preview = (valid.threads - 1).coerceIn(2, 3)
        val cadence = when {
            valid.realTimeFactor <= 0.40 -> 700L
            valid.realTimeFactor <= 0.75 -> 1_000L
            else -> 1_400L
        }
        return CalibrationProfile(
            finalThreads = valid.threads,
            previewThreads = preview,
            previewCadenceMs = cadence,
            backend = InferenceBackend.CPU,
            measuredAtMs = measuredAtMs,
            modelSha256 = modelSha256,
            deviceFingerprint = deviceFingerprint
        )
    }
}
