/*
 * Defines the closed set of history timeline events shown in the UI, each exposing a String id.
 * Because the interface is sealed, a when over TimelineEventUi can cover every variant without an
 * else branch. Variants hold display enums and metadata UI values.
 */
package tech.selrarel.sbassist.presentation.history

import tech.selrarel.sbassist.presentation.metadata.ModelUi
import tech.selrarel.sbassist.presentation.metadata.ProviderUi
import tech.selrarel.sbassist.presentation.metadata.SpeechEngineUi
import tech.selrarel.sbassist.presentation.metadata.SpeechModelUi
import tech.selrarel.sbassist.presentation.metadata.ToolUi

sealed interface TimelineEventUi {
    val id: String
    data class ModelSelection(
        override val id: String,
        val provider: ProviderUi,
        val requestedModel: ModelUi,
        val resolvedModel: ModelUi?,
        val effort: EffortUi?,
        val status: TimelineStatusUi,
    ) : TimelineEventUi
    data class Tool(override val id: String, val tool: ToolUi, val operation: ToolOperationUi, val status: TimelineStatusUi) : TimelineEventUi
    data class DeviceAction(override val id: String, val action: DeviceActionKindUi, val status: TimelineStatusUi, val confirmation: ConfirmationOutcomeUi, val permission: PermissionOutcomeUi) : TimelineEventUi
    data class Failure(override val id: String, val category: HistoryFailureUi, val retryable: Boolean) : TimelineEventUi
    /**
     * Construction throws IllegalArgumentException for a negative count, so Usage("u", -1) fails
     * while zero is accepted.
     */
    data class Usage(override val id: String, val totalTokens: Long) : TimelineEventUi { init { require(totalTokens >= 0) } }
    /**
     * Same rule for duration: -1 ms throws, 0 ms passes.
     */
    data class SpeechRecognition(override val id: String, val engine: SpeechEngineUi, val model: SpeechModelUi?, val durationMillis: Long) : TimelineEventUi { init { require(durationMillis >= 0) } }
}
