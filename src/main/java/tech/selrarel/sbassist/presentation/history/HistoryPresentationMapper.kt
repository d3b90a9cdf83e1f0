package tech.selrarel.sbassist.presentation.history

import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.history.HistoryConversationSummary
import tech.selrarel.sbassist.domain.history.SafeHistoryTurn
import tech.selrarel.sbassist.domain.history.SafeTimelineEvent
import tech.selrarel.sbassist.presentation.metadata.toModelUi
import tech.selrarel.sbassist.presentation.metadata.toProviderUi

/**
 * Stateless mapping from domain history records to UI models.
 */
object HistoryPresentationMapper {
    /**
     * A missing provider falls back to ProviderId.UNKNOWN and a missing status to
     * TurnStatusUi.UNKNOWN, so a summary row always has both. A missing model stays null. The
     * clock is a parameter so callers can pin the age calculation.
     */
    fun toUi(
        summary: HistoryConversationSummary,
        nowEpochMillis: Long = System.currentTimeMillis()
    ): ConversationSummaryUi =
        ConversationSummaryUi(
            id = summary.id.value,
            title = summary.title,
            preview = summary.preview,
            provider = (summary.lastProvider ?: ProviderId.UNKNOWN).toProviderUi(),
            model = summary.lastModel?.toModelUi(),
            status = summary.lastStatus?.toUi() ?: TurnStatusUi.UNKNOWN,
            updated = relativeAge(summary.updatedAtEpochMillis, nowEpochMillis)
        )

    /**
     * Timeline events keep the order they have in the turn. A null resolved model or effort stays
     * null rather than taking a placeholder.
     */
    fun toUi(turn: SafeHistoryTurn): ConversationTurnUi =
        ConversationTurnUi(
            id = turn.id,
            transcript = turn.transcript,
            response = turn.response,
            provider = turn.provider.toProviderUi(),
            requestedModel = turn.requestedModel.toModelUi(),
            resolvedModel = turn.resolvedModel?.toModelUi(),
            effort = turn.effort?.toUi(),
            durationMillis = turn.durationMillis,
            status = turn.status.toUi(),
            timeline = turn.timeline.map { it.toUi() }
        )

    /**
     * The when has no else branch, so a new SafeTimelineEvent subtype will not compile until it
     * gets a case here.
     */
    private fun SafeTimelineEvent.toUi(): TimelineEventUi = when (this) {
        is SafeTimelineEvent.SpeechRecognition -> TimelineEventUi.SpeechRecognition(
            id = id,
            engine = engine.toUi(),
            model = model?.toUi(),
            durationMillis = durationMillis
        )

        is SafeTimelineEvent.ModelSelection -> TimelineEventUi.ModelSelection(
            id = id,
            provider = provider.toProviderUi(),
            requestedModel = requestedModel.toModelUi(),
            resolvedModel = resolvedModel?.toModelUi(),
            effort = effort?.toUi(),
            status = status.toUi()
        )

        is SafeTimelineEvent.Tool -> TimelineEventUi.Tool(
            id = id,
            tool = tool.toUi(),
            operation = operation.toUi(),
            status = status.toUi()
        )

        is SafeTimelineEvent.DeviceAction -> TimelineEventUi.DeviceAction(
            id = id,
            action = action.toUi(),
            status = status.toUi(),
            confirmation = confirmation.toUi(),
            permission = permission.toUi()
        )

        is SafeTimelineEvent.Usage -> TimelineEventUi.Usage(
            id = id,
            totalTokens = totalTokens
        )

        is SafeTimelineEvent.Failure -> TimelineEventUi.Failure(
            id = id,
            category = category.toUi(),
            retryable = retryable
        )
    }
}
