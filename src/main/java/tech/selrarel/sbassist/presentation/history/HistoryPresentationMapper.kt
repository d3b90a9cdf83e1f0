/*
 * Turns history domain records into UI models that hold no shared state. A conversation summary
 * becomes a ConversationSummaryUi with a coarse age bucket. A turn becomes a ConversationTurnUi,
 * and each of its timeline events is mapped according to its subtype. Every domain enum is
 * translated by an exhaustive when with no else branch, so adding a domain constant stops
 * compilation until its UI counterpart and branch exist. Optional domain values stay null, except
 * the summary's provider and status, which fall back to UNKNOWN values.
 */
package tech.selrarel.sbassist.presentation.history

import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.history.HistoryConfirmation
import tech.selrarel.sbassist.domain.history.HistoryConversationSummary
import tech.selrarel.sbassist.domain.history.HistoryDeviceAction
import tech.selrarel.sbassist.domain.history.HistoryEffort
import tech.selrarel.sbassist.domain.history.HistoryFailure
import tech.selrarel.sbassist.domain.history.HistoryPermission
import tech.selrarel.sbassist.domain.history.HistorySpeechEngine
import tech.selrarel.sbassist.domain.history.HistorySpeechModel
import tech.selrarel.sbassist.domain.history.HistoryTimelineStatus
import tech.selrarel.sbassist.domain.history.HistoryTool
import tech.selrarel.sbassist.domain.history.HistoryToolOperation
import tech.selrarel.sbassist.domain.history.HistoryTurnStatus
import tech.selrarel.sbassist.domain.history.SafeHistoryTurn
import tech.selrarel.sbassist.domain.history.SafeTimelineEvent
import tech.selrarel.sbassist.presentation.metadata.HistoryAgeUi
import tech.selrarel.sbassist.presentation.metadata.SpeechEngineUi
import tech.selrarel.sbassist.presentation.metadata.SpeechModelUi
import tech.selrarel.sbassist.presentation.metadata.ToolUi
import tech.selrarel.sbassist.presentation.metadata.toModelUi
import tech.selrarel.sbassist.presentation.metadata.toProviderUi

object HistoryPresentationMapper {
    /**
     * nowEpochMillis is read when each call is made, so mapping a list without passing it can put
     * items right at a bucket edge on different sides of that edge. Tests and whole lists should
     * pass one fixed value. A missing lastProvider becomes ProviderId.UNKNOWN before conversion,
     * and a missing lastStatus becomes TurnStatusUi.UNKNOWN. A missing lastModel stays null.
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
     * requestedModel is always present on a turn, while resolvedModel and effort may be null and
     * stay null in the UI model. The timeline keeps its original order because it is mapped
     * element by element.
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
     * This when has no else and checks only subtypes, so it compiles only while SafeTimelineEvent
     * is sealed and every subtype has a branch here. Each branch copies the event id and converts
     * nested enums through the extension functions below. Usage token counts and the Failure
     * retryable flag pass through unchanged.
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

/**
 * Buckets the elapsed time since the last update using strict less-than limits: 15 minutes is
 * 900,000 ms, one day is 86,400,000 ms and seven days is 604,800,000 ms. For example, an update 2
 * hours ago gives 7,200,000 ms, which is TODAY. An update exactly 15 minutes ago is already TODAY,
 * not NOW.
 */
internal fun relativeAge(updatedAtEpochMillis: Long, nowEpochMillis: Long): HistoryAgeUi {
    // A timestamp later than now, such as from clock skew, would give a negative age; clamping it
    // to 0 shows it as NOW.
    val age = (nowEpochMillis - updatedAtEpochMillis).coerceAtLeast(0L)
    return when {
        age < 15 * 60_000L -> HistoryAgeUi.NOW
        age < 24 * 60 * 60_000L -> HistoryAgeUi.TODAY
        // Anything at or beyond seven days, with no upper limit, falls through to OLDER.
        age < 7 * 24 * 60 * 60_000L -> HistoryAgeUi.RECENT
        else -> HistoryAgeUi.OLDER
    }
}

/**
 * Effort levels map one-to-one by name, and the when expression fails to compile if a
 * HistoryEffort constant lacks a branch.
 */
internal fun HistoryEffort.toUi(): EffortUi = when (this) {
    HistoryEffort.LOW -> EffortUi.LOW
    HistoryEffort.MEDIUM -> EffortUi.MEDIUM
    HistoryEffort.HIGH -> EffortUi.HIGH
    HistoryEffort.MAX -> EffortUi.MAX
}

/**
 * Timeline statuses map by name. DENIED and UNSUPPORTED are separate outcomes here, apart from
 * FAILED.
 */
internal fun HistoryTimelineStatus.toUi(): TimelineStatusUi = when (this) {
    HistoryTimelineStatus.STARTED -> TimelineStatusUi.STARTED
    HistoryTimelineStatus.COMPLETED -> TimelineStatusUi.COMPLETED
    HistoryTimelineStatus.FAILED -> TimelineStatusUi.FAILED
    HistoryTimelineStatus.DENIED -> TimelineStatusUi.DENIED
    HistoryTimelineStatus.CANCELLED -> TimelineStatusUi.CANCELLED
    HistoryTimelineStatus.UNSUPPORTED -> TimelineStatusUi.UNSUPPORTED
}

/**
 * Turn statuses include QUEUED and RUNNING. TurnStatusUi.UNKNOWN is never produced here; only the
 * summary mapping uses it, for a missing status.
 */
internal fun HistoryTurnStatus.toUi(): TurnStatusUi = when (this) {
    HistoryTurnStatus.RUNNING -> TurnStatusUi.RUNNING
    HistoryTurnStatus.COMPLETED -> TurnStatusUi.COMPLETED
    HistoryTurnStatus.FAILED -> TurnStatusUi.FAILED
    HistoryTurnStatus.CANCELLED -> TurnStatusUi.CANCELLED
    HistoryTurnStatus.QUEUED -> TurnStatusUi.QUEUED
}

/**
 * OTHER maps to OTHER, so unlisted operations still show instead of being dropped.
 */
internal fun HistoryToolOperation.toUi(): ToolOperationUi = when (this) {
    HistoryToolOperation.READ -> ToolOperationUi.READ
    HistoryToolOperation.SEARCH -> ToolOperationUi.SEARCH
    HistoryToolOperation.CREATE -> ToolOperationUi.CREATE
    HistoryToolOperation.UPDATE -> ToolOperationUi.UPDATE
    HistoryToolOperation.DELETE -> ToolOperationUi.DELETE
    HistoryToolOperation.COMPLETE -> ToolOperationUi.COMPLETE
    HistoryToolOperation.OTHER -> ToolOperationUi.OTHER
}

/**
 * ToolUi comes from the metadata package, not this one, so changes to tool kinds must be made in
 * both packages.
 */
internal fun HistoryTool.toUi(): ToolUi = when (this) {
    HistoryTool.TODO -> ToolUi.TODO
    HistoryTool.ROTE -> ToolUi.ROTE
    HistoryTool.KNOWLEDGE_COLLECTOR -> ToolUi.KNOWLEDGE_COLLECTOR
    HistoryTool.WEB_SEARCH -> ToolUi.WEB_SEARCH
    HistoryTool.FILES -> ToolUi.FILES
    HistoryTool.SUBAGENT -> ToolUi.SUBAGENT
    HistoryTool.PHONE -> ToolUi.PHONE
    HistoryTool.OTHER -> ToolUi.OTHER
}

/**
 * Both the speech engine and model enums keep an UNKNOWN value, which passes through as UNKNOWN
 * rather than becoming null.
 */
internal fun HistorySpeechEngine.toUi(): SpeechEngineUi = when (this) {
    HistorySpeechEngine.LOCAL_WHISPER -> SpeechEngineUi.LOCAL_WHISPER
    HistorySpeechEngine.SECOND_BRAIN -> SpeechEngineUi.SECOND_BRAIN
    HistorySpeechEngine.ANDROID -> SpeechEngineUi.ANDROID
    HistorySpeechEngine.UNKNOWN -> SpeechEngineUi.UNKNOWN
}

internal fun HistorySpeechModel.toUi(): SpeechModelUi = when (this) {
    HistorySpeechModel.KBLAB_BASE -> SpeechModelUi.KBLAB_BASE
    HistorySpeechModel.KBLAB_SMALL -> SpeechModelUi.KBLAB_SMALL
    HistorySpeechModel.UNKNOWN -> SpeechModelUi.UNKNOWN
}

/**
 * Every device action kind, including UNKNOWN, has a matching DeviceActionKindUi constant of the
 * same name.
 */
internal fun HistoryDeviceAction.toUi(): DeviceActionKindUi = when (this) {
    HistoryDeviceAction.CALENDAR_ADD -> DeviceActionKindUi.CALENDAR_ADD
    HistoryDeviceAction.CALENDAR_LIST -> DeviceActionKindUi.CALENDAR_LIST
    HistoryDeviceAction.ALARM_SET -> DeviceActionKindUi.ALARM_SET
    HistoryDeviceAction.TIMER_SET -> DeviceActionKindUi.TIMER_SET
    HistoryDeviceAction.CALL -> DeviceActionKindUi.CALL
    HistoryDeviceAction.SMS_SEND -> DeviceActionKindUi.SMS_SEND
    HistoryDeviceAction.SMS_READ -> DeviceActionKindUi.SMS_READ
    HistoryDeviceAction.PLAY_MUSIC -> DeviceActionKindUi.PLAY_MUSIC
    HistoryDeviceAction.NAVIGATE -> DeviceActionKindUi.NAVIGATE
    HistoryDeviceAction.OPEN_APP -> DeviceActionKindUi.OPEN_APP
    HistoryDeviceAction.UNKNOWN -> DeviceActionKindUi.UNKNOWN
}

/**
 * Confirmation and permission are kept as separate outcomes, so a device action can show an
 * approved confirmation next to a denied permission.
 */
internal fun HistoryConfirmation.toUi(): ConfirmationOutcomeUi = when (this) {
    HistoryConfirmation.NOT_REQUIRED -> ConfirmationOutcomeUi.NOT_REQUIRED
    HistoryConfirmation.APPROVED -> ConfirmationOutcomeUi.APPROVED
    HistoryConfirmation.DENIED -> ConfirmationOutcomeUi.DENIED
    HistoryConfirmation.UNKNOWN -> ConfirmationOutcomeUi.UNKNOWN
}

internal fun HistoryPermission.toUi(): PermissionOutcomeUi = when (this) {
    HistoryPermission.NOT_REQUIRED -> PermissionOutcomeUi.NOT_REQUIRED
    HistoryPermission.GRANTED -> PermissionOutcomeUi.GRANTED
    HistoryPermission.DENIED -> PermissionOutcomeUi.DENIED
    HistoryPermission.UNKNOWN -> PermissionOutcomeUi.UNKNOWN
}

/**
 * Supplies the category for timeline Failure events; the display label then comes from
 * HistoryFailureUi.label.
 */
internal fun HistoryFailure.toUi(): HistoryFailureUi = when (this) {
    HistoryFailure.AUTHENTICATION -> HistoryFailureUi.AUTHENTICATION
    HistoryFailure.ENTITLEMENT -> HistoryFailureUi.ENTITLEMENT
    HistoryFailure.QUOTA -> HistoryFailureUi.QUOTA
    HistoryFailure.NETWORK -> HistoryFailureUi.NETWORK
    HistoryFailure.TIMEOUT -> HistoryFailureUi.TIMEOUT
    HistoryFailure.SERVER -> HistoryFailureUi.SERVER
    HistoryFailure.DEVICE -> HistoryFailureUi.DEVICE
    HistoryFailure.UNKNOWN -> HistoryFailureUi.UNKNOWN
}
