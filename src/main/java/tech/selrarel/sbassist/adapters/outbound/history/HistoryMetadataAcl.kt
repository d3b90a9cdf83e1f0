package tech.selrarel.sbassist.adapters.outbound.history

import tech.selrarel.sbassist.domain.catalog.ModelId
import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.history.HistoryConfirmation
import tech.selrarel.sbassist.domain.history.HistoryDeviceAction
import tech.selrarel.sbassist.domain.history.HistoryEffort
import tech.selrarel.sbassist.domain.history.HistoryFailure
import tech.selrarel.sbassist.domain.history.HistoryPermission
import tech.selrarel.sbassist.domain.history.HistoryTimelineStatus
import tech.selrarel.sbassist.domain.history.HistoryTool
import tech.selrarel.sbassist.domain.history.HistoryToolOperation
import tech.selrarel.sbassist.domain.history.HistoryTurnStatus
import tech.selrarel.sbassist.domain.history.SafeHistoryTurn
import tech.selrarel.sbassist.domain.history.SafeTimelineEvent
import java.security.MessageDigest
import java.util.Locale

/** Converts transport facts into recognized closed-set domain values only. */
internal object HistoryMetadataAcl {
    fun toDomain(dto: HistoryTurnTransportDto): SafeHistoryTurn {
        // mapNotNull drops Started and Completed entries and Usage entries with no token total;
        // the list is mutable so that a terminal failure can be appended.
        val events = dto.timeline.mapNotNull { it.timeline(dto.turnId) }.toMutableList()
        // A turn-level error category is added only when the timeline has no failure of its own,
        // so one failure is never recorded twice; the "-terminal" seed cannot collide with the
        // "turnId:sequence" seeds used for timeline events.
        if (
            dto.errorCategory != null &&
            events.none { it is SafeTimelineEvent.Failure }
        ) {
            events += dto.errorCategory.failureEvent("${dto.turnId}-terminal")
        }
        return SafeHistoryTurn(
            id = opaqueId("turn", dto.turnId),
            transcript = dto.transcript,
            response = dto.response,
            provider = provider(dto.provider),
            requestedModel = model(dto.requestedModel),
            resolvedModel = dto.resolvedModel?.let(::model),
            effort = effort(dto.reasoningEffort),
            durationMillis = dto.durationMillis(),
            status = turnStatus(dto.status),
            timeline = events,
        )
    }

    /**
     * When a transport id is missing, the turn id and sequence become the hash seed, so ids stay
     * stable across repeated conversions. For Activity, the activityType fallback applies only
     * when toolFamily or operation is null; a present but unrecognized family maps to OTHER.
     */
    private fun HistoryTimelineTransportDto.timeline(turnId: String): SafeTimelineEvent? = when (this) {
        is HistoryTimelineTransportDto.Started -> null
        is HistoryTimelineTransportDto.Activity -> SafeTimelineEvent.Tool(
            id = opaqueId("activity", id ?: "$turnId:$sequence"),
            tool = toolFamily?.toolFamily() ?: activityTool(activityType),
            operation = operation?.toolOperation() ?: activityOperation(activityType),
            status = activityStatus(status),
        )
        is HistoryTimelineTransportDto.Usage -> totalTokens?.let {
            // Negative token totals are clamped, so -5 becomes 0.
            SafeTimelineEvent.Usage(opaqueId("usage", "$turnId:$sequence"), it.coerceAtLeast(0L))
        }
        is HistoryTimelineTransportDto.DeviceAction -> SafeTimelineEvent.DeviceAction(
            id = opaqueId("device", id ?: "$turnId:$sequence"),
            action = deviceAction(kind),
            status = deviceStatus(status),
            confirmation = HistoryConfirmation.UNKNOWN,
            permission = HistoryPermission.UNKNOWN,
        )
        is HistoryTimelineTransportDto.Completed -> null
        is HistoryTimelineTransportDto.Failed -> category.failureEvent("$turnId:$sequence")
    }

    /**
     * Turns still running have no completion time and are measured to their last update. For
     * example, started 1000 and updated 1500 gives 500, while a negative difference gives null.
     */
    private fun HistoryTurnTransportDto.durationMillis(): Long? =
        ((completedAtEpochMillis ?: updatedAtEpochMillis) - startedAtEpochMillis).takeIf { it >= 0L }

    /**
     * Any raw value that ModelId.parse rejects, including null, becomes ModelIdentity.Unknown.
     */
    private fun model(raw: String?): ModelIdentity =
        ModelId.parse(raw)?.let { ModelIdentity.Known(it) } ?: ModelIdentity.Unknown

    private fun provider(raw: String?) = when (raw.normalized()) {
        "copilot", "github-copilot" -> ProviderId.COPILOT
        "claude", "anthropic" -> ProviderId.CLAUDE
        "codex", "openai" -> ProviderId.CODEX
        "opencode", "open-code" -> ProviderId.OPENCODE
        else -> ProviderId.UNKNOWN
    }

    /**
     * Unlike the other mappers, this one returns null rather than a fallback value. "xhigh" is
     * folded into MAX.
     */
    private fun effort(raw: String?): HistoryEffort? = when (raw.normalized()) {
        "low" -> HistoryEffort.LOW
        "medium" -> HistoryEffort.MEDIUM
        "high" -> HistoryEffort.HIGH
        "max", "xhigh" -> HistoryEffort.MAX
        else -> null
    }

    private fun activityTool(raw: String?): HistoryTool = when (raw.normalized()) {
        "web_search" -> HistoryTool.WEB_SEARCH
        "file_change" -> HistoryTool.FILES
        "subagent" -> HistoryTool.SUBAGENT
        "todo" -> HistoryTool.TODO
        else -> HistoryTool.OTHER
    }

    private fun activityOperation(raw: String?): HistoryToolOperation = when (raw.normalized()) {
        "web_search" -> HistoryToolOperation.SEARCH
        "file_change" -> HistoryToolOperation.UPDATE
        else -> HistoryToolOperation.OTHER
    }

    /**
     * Only "running" and "failed" are distinguished; any other value, including null, is treated
     * as completed.
     */
    private fun activityStatus(raw: String?) = when (raw.normalized()) {
        "running" -> HistoryTimelineStatus.STARTED
        "failed" -> HistoryTimelineStatus.FAILED
        else -> HistoryTimelineStatus.COMPLETED
    }

    private fun deviceAction(raw: String?) = when (raw.normalized()) {
        "play_music" -> HistoryDeviceAction.PLAY_MUSIC
        "alarm_set" -> HistoryDeviceAction.ALARM_SET
        "timer_set" -> HistoryDeviceAction.TIMER_SET
        "open_app" -> HistoryDeviceAction.OPEN_APP
        "calendar_add" -> HistoryDeviceAction.CALENDAR_ADD
        "calendar_list" -> HistoryDeviceAction.CALENDAR_LIST
        "navigate" -> HistoryDeviceAction.NAVIGATE
        "call" -> HistoryDeviceAction.CALL
        "sms_send" -> HistoryDeviceAction.SMS_SEND
        "sms_read" -> HistoryDeviceAction.SMS_READ
        else -> HistoryDeviceAction.UNKNOWN
    }

    /**
     * Device statuses outside the known set become UNSUPPORTED rather than COMPLETED.
     */
    private fun deviceStatus(raw: String?) = when (raw.normalized()) {
        "requested" -> HistoryTimelineStatus.STARTED
        "denied" -> HistoryTimelineStatus.DENIED
        "done" -> HistoryTimelineStatus.COMPLETED
        "failed" -> HistoryTimelineStatus.FAILED
        else -> HistoryTimelineStatus.UNSUPPORTED
    }

    /**
     * A missing or unrecognized turn status is reported as FAILED.
     */
    private fun turnStatus(raw: String?) = when (raw.normalized()) {
        "completed" -> HistoryTurnStatus.COMPLETED
        "cancelled" -> HistoryTurnStatus.CANCELLED
        "running" -> HistoryTurnStatus.RUNNING
        else -> HistoryTurnStatus.FAILED
    }

    private fun String?.toolFamily() = when (normalized()) {
        "rote" -> HistoryTool.ROTE
        "todo" -> HistoryTool.TODO
        "knowledge_collector" -> HistoryTool.KNOWLEDGE_COLLECTOR
        else -> HistoryTool.OTHER
    }

    private fun String?.toolOperation() = when (normalized()) {
        "create" -> HistoryToolOperation.CREATE
        "read" -> HistoryToolOperation.READ
        "update" -> HistoryToolOperation.UPDATE
        "delete" -> HistoryToolOperation.DELETE
        "complete" -> HistoryToolOperation.COMPLETE
        "search" -> HistoryToolOperation.SEARCH
        else -> HistoryToolOperation.OTHER
    }

    private fun String?.failure() = when (normalized()) {
        "unauthorized" -> HistoryFailure.AUTHENTICATION
        "forbidden" -> HistoryFailure.ENTITLEMENT
        "rate_limited" -> HistoryFailure.QUOTA
        "timeout" -> HistoryFailure.TIMEOUT
        "provider_unavailable", "internal" -> HistoryFailure.SERVER
        else -> HistoryFailure.UNKNOWN
    }

    /**
     * Retryability is decided on the normalized raw string. For example, " Timeout" maps to
     * TIMEOUT and is retryable, while "forbidden" maps to ENTITLEMENT and is not; null maps to
     * UNKNOWN and is not retryable.
     */
    private fun String?.failureEvent(id: String): SafeTimelineEvent.Failure {
        val category = failure()
        return SafeTimelineEvent.Failure(
            id = opaqueId("failure", id),
            category = category,
            retryable = when (normalized()) {
                "rate_limited", "timeout", "provider_unavailable", "internal" -> true
                else -> false
            },
        )
    }

    /**
     * Locale.ROOT keeps case folding independent of the device locale, so matches such as
     * "internal" do not break under locale-specific rules like the Turkish dotted i.
     */
    private fun String?.normalized(): String? = this?.trim()?.lowercase(Locale.ROOT)

    /**
     * The NUL separator keeps, for example, namespace "a" with raw "bc" distinct from "ab" with
     * "c". Only the first 8 digest bytes are kept, giving the namespace, a dash and 16 hex
     * characters. The same input always yields the same id.
     */
    private fun opaqueId(namespace: String, raw: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(
            "$namespace\u0000$raw".toByteArray(Charsets.UTF_8),
        )
        return namespace + "-" + bytes.take(8).joinToString("") { "%02x".format(it) }
    }
}
