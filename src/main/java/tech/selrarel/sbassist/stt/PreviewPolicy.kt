/*
 * Gates preview decodes on recording progress; construction rejects a nonpositive cadence or
 * window and a negative speech minimum.
 */
package tech.selrarel.sbassist.stt

/** Converts recorder counters into a bounded hypothesis cadence. */
data class PreviewPolicy(
    val cadenceMs: Long,
    val minSpeechMs: Long,
    val windowMs: Long,
) {
    init {
        require(cadenceMs > 0) { "cadenceMs must be positive" }
        require(minSpeechMs >= 0) { "minSpeechMs must not be negative" }
        require(windowMs > 0) { "windowMs must be positive" }
    }

    /**
     * With cadence 800 and the last offer at 2000, totalMs 2700 is refused and 2800 is allowed;
     * null means no offer has been made yet.
     */
    fun shouldOffer(totalMs: Long, speechMs: Long, lastOfferMs: Long?): Boolean =
        totalMs >= minSpeechMs &&
            speechMs >= minSpeechMs &&
            (lastOfferMs == null || totalMs - lastOfferMs >= cadenceMs)
}
