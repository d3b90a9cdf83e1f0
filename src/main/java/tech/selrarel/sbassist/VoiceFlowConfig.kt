package tech.selrarel.sbassist

/**
 * User-facing dictation policy.
 */
data class VoiceFlowConfig(
    /** When false, dictation goes to review instead of being sent. */
    val autoSend: Boolean,
    /** Endpoint silence duration in milliseconds. */
    val endpointMs: Int,
) {
    /**
     * Clamps endpointMs to 300..2000, so 100 becomes 300 and 5000 becomes 2000. autoSend is kept.
     */
    fun normalized(): VoiceFlowConfig =
        copy(endpointMs = endpointMs.coerceIn(MIN_ENDPOINT_MS, MAX_ENDPOINT_MS))

    companion object {
        const val MIN_ENDPOINT_MS = 300
        const val DEFAULT_ENDPOINT_MS = 500
        const val MAX_ENDPOINT_MS = 2_000
        val DEFAULT = VoiceFlowConfig(autoSend = true, endpointMs = DEFAULT_ENDPOINT_MS)
    }
}
