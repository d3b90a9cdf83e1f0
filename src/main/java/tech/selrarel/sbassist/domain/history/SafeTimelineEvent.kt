/*
 * Models a closed set of timeline event kinds as data classes under one sealed interface, so a
 * `when` over SafeTimelineEvent can cover every kind without an else branch. Each variant carries
 * the shared id plus its own fields, and data classes compare by value.
 */
package tech.selrarel.sbassist.domain.history

import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId

/**
 * Diagnostic timeline events. Raw command text and raw model output have no representation here.
 */
sealed interface SafeTimelineEvent {
    /**
     * Every variant overrides this, so callers can read the id without checking the kind.
     */
    val id: String

    /**
     * Only requestedModel is required; resolvedModel and effort may be null.
     */
    data class ModelSelection(
        override val id: String,
        val provider: ProviderId,
        val requestedModel: ModelIdentity,
        val resolvedModel: ModelIdentity?,
        val effort: HistoryEffort?,
        val status: HistoryTimelineStatus,
    ) : SafeTimelineEvent

    /**
     * The model may be null, while the duration is always present and given in milliseconds.
     */
    data class SpeechRecognition(
        override val id: String,
        val engine: HistorySpeechEngine,
        val model: HistorySpeechModel?,
        val durationMillis: Long,
    ) : SafeTimelineEvent

    data class DeviceAction(
        override val id: String,
        val action: HistoryDeviceAction,
        val status: HistoryTimelineStatus,
        val confirmation: HistoryConfirmation,
        val permission: HistoryPermission,
    ) : SafeTimelineEvent

    data class Tool(
        override val id: String,
        val tool: HistoryTool,
        val operation: HistoryToolOperation,
        val status: HistoryTimelineStatus,
    ) : SafeTimelineEvent

    /**
     * Only a single token total is kept per event.
     */
    data class Usage(
        override val id: String,
        val totalTokens: Long,
    ) : SafeTimelineEvent

    data class Failure(
        override val id: String,
        val category: HistoryFailure,
        val retryable: Boolean,
    ) : SafeTimelineEvent
}
