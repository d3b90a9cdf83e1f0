/*
 * Models history timeline entries as a closed set of kinds, each with a sequence number and
 * epoch-millisecond timestamp plus nullable kind-specific fields.
 */
package tech.selrarel.sbassist.adapters.outbound.history

/**
 * Sealed, so a when over entries can be exhaustive without an else branch.
 */
internal sealed interface HistoryTimelineTransportDto {
    val sequence: Int
    val atEpochMillis: Long

    data class Started(
        override val sequence: Int,
        override val atEpochMillis: Long,
    ) : HistoryTimelineTransportDto

    data class Completed(
        override val sequence: Int,
        override val atEpochMillis: Long,
    ) : HistoryTimelineTransportDto

    /**
     * A failure may carry no category.
     */
    data class Failed(
        override val sequence: Int,
        override val atEpochMillis: Long,
        val category: String?,
    ) : HistoryTimelineTransportDto

    /**
     * Usage may be recorded without a token count.
     */
    data class Usage(
        override val sequence: Int,
        override val atEpochMillis: Long,
        val totalTokens: Long?,
    ) : HistoryTimelineTransportDto

    /**
     * toolFamily and operation default to null, so callers may omit them; the other fields must be
     * passed.
     */
    data class Activity(
        override val sequence: Int,
        override val atEpochMillis: Long,
        val activityType: String?,
        val id: String?,
        val status: String?,
        val toolFamily: String? = null,
        val operation: String? = null,
    ) : HistoryTimelineTransportDto

    // Timeline entry for a device action.
    data class DeviceAction(
        override val sequence: Int,
        override val atEpochMillis: Long,
        val id: String?,
        val kind: String?,
        val status: String?,
    ) : HistoryTimelineTransportDto
}
