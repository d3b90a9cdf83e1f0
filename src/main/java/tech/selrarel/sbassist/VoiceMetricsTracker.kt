/*
 * Records when each stage of one voice turn first happens, in milliseconds since the tracker was
 * built. It copies those times, together with fixed settings, into a VoiceTurnMetrics snapshot.
 * Callers mark stages as they occur, possibly from several threads, and then call snapshot,
 * optionally with an error code.
 */
package tech.selrarel.sbassist

internal class VoiceMetricsTracker(
    private val engine: String,
    private val model: String? = null,
    private val threads: Int? = null,
    private val thermalBucket: String? = null,
    private val powerSave: Boolean? = null,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val startedMs = clockMs()
    private var micReadyMs: Long? = null
    private var firstPreviewMs: Long? = null
    private var endpointMs: Long? = null
    private var sttDoneMs: Long? = null
    private var requestSentMs: Long? = null
    private var serverAcceptedMs: Long? = null
    private var firstDeltaMs: Long? = null
    private var firstTtsMs: Long? = null
    private var completedMs: Long? = null

    // Clamped at zero, so a clock that steps backwards never yields a negative time; for example,
    // built at 1000 and read at 1450 gives 450.
    private fun elapsed(): Long = (clockMs() - startedMs).coerceAtLeast(0)

    // Each mark keeps only its first value: calling markEndpoint at 450 and then at 600 leaves
    // endpointMs at 450.
    @Synchronized fun markMicReady() { if (micReadyMs == null) micReadyMs = elapsed() }
    @Synchronized fun markFirstPreview() { if (firstPreviewMs == null) firstPreviewMs = elapsed() }
    @Synchronized fun markEndpoint() { if (endpointMs == null) endpointMs = elapsed() }
    @Synchronized fun markSttDone() { if (sttDoneMs == null) sttDoneMs = elapsed() }
    @Synchronized fun markRequestSent() { if (requestSentMs == null) requestSentMs = elapsed() }
    @Synchronized fun markServerAccepted() { if (serverAcceptedMs == null) serverAcceptedMs = elapsed() }
    @Synchronized fun markFirstDelta() { if (firstDeltaMs == null) firstDeltaMs = elapsed() }
    @Synchronized fun markFirstTts() { if (firstTtsMs == null) firstTtsMs = elapsed() }
    @Synchronized fun markCompleted() { if (completedMs == null) completedMs = elapsed() }

    // Stages that were never marked stay null, and snapshot can be taken repeatedly.
    @Synchronized
    fun snapshot(errorCode: String? = null): VoiceTurnMetrics = VoiceTurnMetrics(
        engine = engine,
        model = model,
        threads = threads,
        thermalBucket = thermalBucket,
        powerSave = powerSave,
        micReadyMs = micReadyMs,
        firstPreviewMs = firstPreviewMs,
        endpointMs = endpointMs,
        sttDoneMs = sttDoneMs,
        requestSentMs = requestSentMs,
        serverAcceptedMs = serverAcceptedMs,
        firstDeltaMs = firstDeltaMs,
        firstTtsMs = firstTtsMs,
        completedMs = completedMs,
        errorCode = errorCode,
    )
}
