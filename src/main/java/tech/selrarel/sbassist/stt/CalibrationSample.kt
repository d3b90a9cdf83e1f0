/*
 * Holds one timed benchmark decode and judges it: a real-time factor derived from its two
 * durations, and a validity test over thread count, durations, completion and thermal status.
 */
package tech.selrarel.sbassist.stt

/** Timing of one benchmark decode; the record carries no transcript text. */
data class CalibrationSample(
    val threads: Int,
    val audioMs: Long,
    val decodeMs: Long,
    val completed: Boolean,
    val thermalStatus: Int,
) {
    /**
     * Decode time over audio time, e.g. 1500 ms of decoding for 3000 ms of audio gives 0.5; zero
     * or negative audio gives infinity.
     */
    val realTimeFactor: Double
        get() = if (audioMs <= 0) Double.POSITIVE_INFINITY else decodeMs.toDouble() / audioMs
    val valid: Boolean
        get() = threads in SUPPORTED_THREADS &&
            audioMs > 0 &&
            decodeMs >= 0 &&
            completed &&
            thermalStatus < THERMAL_SEVERE

    private companion object {
        const val THERMAL_SEVERE = 4
        val SUPPORTED_THREADS = setOf(2, 3, 4, 6)
    }
}
