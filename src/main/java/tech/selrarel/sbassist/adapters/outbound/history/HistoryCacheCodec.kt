/*
 * Converts the history cache state, an optional page of conversation summaries plus an optional
 * full conversation, to and from UTF-8 JSON bytes. encode stamps a version and the owner device id
 * and writes only the parts that are present. decode checks both stamps first, then rebuilds each
 * domain object through the paired *FromJson functions, which enforce counts, lengths, characters,
 * enum names and timestamp order. Each *ToJson function writes the same keys its *FromJson reads,
 * so renaming a key means changing both. Any violation throws rather than yielding partial state,
 * so a caller must treat an exception as an unusable cache.
 */
package tech.selrarel.sbassist.adapters.outbound.history

import org.json.JSONArray
import org.json.JSONObject
import tech.selrarel.sbassist.domain.catalog.ModelId
import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.history.ConversationHistory
import tech.selrarel.sbassist.domain.history.ConversationId
import tech.selrarel.sbassist.domain.history.HistoryConfirmation
import tech.selrarel.sbassist.domain.history.HistoryConversationSummary
import tech.selrarel.sbassist.domain.history.HistoryCursor
import tech.selrarel.sbassist.domain.history.HistoryDeviceAction
import tech.selrarel.sbassist.domain.history.HistoryEffort
import tech.selrarel.sbassist.domain.history.HistoryFailure
import tech.selrarel.sbassist.domain.history.HistoryPage
import tech.selrarel.sbassist.domain.history.HistoryPermission
import tech.selrarel.sbassist.domain.history.HistorySpeechEngine
import tech.selrarel.sbassist.domain.history.HistorySpeechModel
import tech.selrarel.sbassist.domain.history.HistoryTimelineStatus
import tech.selrarel.sbassist.domain.history.HistoryTool
import tech.selrarel.sbassist.domain.history.HistoryToolOperation
import tech.selrarel.sbassist.domain.history.HistoryTurnStatus
import tech.selrarel.sbassist.domain.history.SafeHistoryTurn
import tech.selrarel.sbassist.domain.history.SafeTimelineEvent

/** Versioned cache-only codec using whole-domain encode and fully validating decode. */
internal object HistoryCacheCodec {
    /**
     * Written into every payload and compared exactly on decode, so changing it makes every
     * payload written under the old value fail to decode.
     */
    private const val VERSION = 1

    fun encode(ownerDeviceId: String, state: EncryptedHistoryCache.CacheState): ByteArray =
        JSONObject()
            .put("version", VERSION)
            .put("ownerDeviceId", ownerDeviceId)
            .apply {
                // Absent parts get no key at all, so decode's optJSONObject returns null for them
                // and the state round-trips with the same nulls.
                state.page?.let { put("page", pageToJson(it)) }
                state.conversation?.let { put("conversation", conversationToJson(it)) }
            }.toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * Failures surface as different exception types: IllegalArgumentException from require and
     * requireNotNull, IllegalStateException from error, and JSONException from malformed text or a
     * missing required key.
     */
    fun decode(
        ownerDeviceId: String,
        bytes: ByteArray,
    ): EncryptedHistoryCache.CacheState =
        JSONObject(String(bytes, Charsets.UTF_8)).run {
            // optInt yields 0 when the key is missing, so a payload without a version fails here
            // because VERSION is 1.
            require(optInt("version") == VERSION)
            // Binds the bytes to one device id, so a payload written for any other id is rejected
            // even if its content is valid.
            require(optString("ownerDeviceId") == ownerDeviceId)
            EncryptedHistoryCache.CacheState(
                page = optJSONObject("page")?.let(::pageFromJson),
                conversation = optJSONObject("conversation")?.let(::conversationFromJson),
            )
        }

    /**
     * A null cursor makes org.json drop the key, which pageFromJson reads back as null.
     */
    private fun pageToJson(page: HistoryPage): JSONObject =
        JSONObject()
            .put("conversations", JSONArray(page.conversations.map(::summaryToJson)))
            .put("nextCursor", page.nextCursor?.value)

    private fun pageFromJson(json: JSONObject): HistoryPage {
        val conversations = json.getJSONArray("conversations")
        // The cap is checked before any entry is parsed, so an oversized array is rejected without
        // building summaries.
        require(conversations.length() <= 100)
        return HistoryPage(
            (0 until conversations.length()).map {
                summaryFromJson(conversations.getJSONObject(it))
            },
            json
                .optString("nextCursor")
                .takeIf(String::isNotEmpty)
                ?.let { requireNotNull(HistoryCursor.parse(it)) },
        )
    }

    /**
     * The three optional last* fields are omitted when null, matching the optionalString reads in
     * summaryFromJson.
     */
    private fun summaryToJson(value: HistoryConversationSummary): JSONObject =
        JSONObject()
            .put("id", value.id.value)
            .put("title", value.title)
            .put("preview", value.preview)
            .put("createdAt", value.createdAtEpochMillis)
            .put("updatedAt", value.updatedAtEpochMillis)
            .put("turnCount", value.turnCount)
            .put("lastStatus", value.lastStatus?.name)
            .put("lastProvider", value.lastProvider?.name)
            .put("lastModel", modelToString(value.lastModel))

    private fun summaryFromJson(json: JSONObject): HistoryConversationSummary {
        val id = requireNotNull(ConversationId.parse(json.getString("id")))
        // Titles allow at most 80 graphemes and must be non-empty, while previews allow 160 and
        // may be empty. The turnCount range 0..64 matches the turn cap in conversationFromJson.
        val summary =
            HistoryConversationSummary(
                id = id,
                title = boundedSummary(json.getString("title"), 80, allowEmpty = false),
                preview = boundedSummary(json.getString("preview"), 160, allowEmpty = true),
                createdAtEpochMillis = nonNegativeLong(json, "createdAt"),
                updatedAtEpochMillis = nonNegativeLong(json, "updatedAt"),
                turnCount = json.getInt("turnCount").also { require(it in 0..64) },
                lastStatus = optionalString(json, "lastStatus")?.let { enum<HistoryTurnStatus>(it) },
                lastProvider = optionalString(json, "lastProvider")?.let { enum<ProviderId>(it) },
                lastModel = optionalString(json, "lastModel")?.let(::modelFromString),
            )
        // Checked on the built object, so createdAt 2000 with updatedAt 1500 is rejected, while
        // equal values pass.
        require(summary.updatedAtEpochMillis >= summary.createdAtEpochMillis)
        return summary
    }

    private fun conversationToJson(value: ConversationHistory): JSONObject =
        JSONObject()
            .put("id", value.id.value)
            .put("createdAt", value.createdAtEpochMillis)
            .put("updatedAt", value.updatedAtEpochMillis)
            .put("turns", JSONArray(value.turns.map(::turnToJson)))

    private fun conversationFromJson(json: JSONObject): ConversationHistory {
        val turns = json.getJSONArray("turns")
        // Same 64 limit as a summary's turnCount, checked before any turn is parsed.
        require(turns.length() <= 64)
        val conversation = ConversationHistory(
            id = requireNotNull(ConversationId.parse(json.getString("id"))),
            createdAtEpochMillis = nonNegativeLong(json, "createdAt"),
            updatedAtEpochMillis = nonNegativeLong(json, "updatedAt"),
            turns = (0 until turns.length()).map { turnFromJson(turns.getJSONObject(it)) },
        )
        // Same ordering rule as in summaryFromJson.
        require(conversation.updatedAtEpochMillis >= conversation.createdAtEpochMillis)
        return conversation
    }

    /**
     * response, resolvedModel, effort and duration are omitted when null, and turnFromJson reads
     * each as optional.
     */
    private fun turnToJson(value: SafeHistoryTurn): JSONObject =
        JSONObject()
            .put("id", value.id)
            .put("transcript", value.transcript)
            .put("response", value.response)
            .put("provider", value.provider.name)
            .put("requestedModel", modelToString(value.requestedModel))
            .put("resolvedModel", modelToString(value.resolvedModel))
            .put("effort", value.effort?.name)
            .put("duration", value.durationMillis)
            .put("status", value.status.name)
            .put("timeline", JSONArray(value.timeline.map(::eventToJson)))

    private fun turnFromJson(json: JSONObject): SafeHistoryTurn {
        val timeline = json.getJSONArray("timeline")
        // With at most 64 turns, this allows up to 64 × 512 = 32,768 timeline events in one cached
        // conversation.
        require(timeline.length() <= 512)
        // The transcript is required and must be non-empty, at most 20000 code points. A response
        // is either absent or 1 to 100000 code points. A duration may be absent, but when present
        // it must not be negative.
        return SafeHistoryTurn(
            id = boundedId(json.getString("id")),
            transcript = boundedContent(json.getString("transcript"), 20000, allowEmpty = false),
            response = optionalString(json, "response")?.let {
                // An absent response is encoded as a missing key, so a present one must be
                // non-empty.
                boundedContent(it, 100000, allowEmpty = false)
            },
            provider = enum<ProviderId>(json.getString("provider")),
            requestedModel = modelFromString(json.getString("requestedModel")),
            resolvedModel = optionalString(json, "resolvedModel")?.let(::modelFromString),
            effort = optionalString(json, "effort")?.let { enum<HistoryEffort>(it) },
            durationMillis = optionalLong(json, "duration")?.also { require(it >= 0L) },
            status = enum<HistoryTurnStatus>(json.getString("status")),
            timeline = (0 until timeline.length()).map { eventFromJson(timeline.getJSONObject(it)) },
        )
    }

    /**
     * The when has no else branch, so adding an event subtype breaks compilation until a branch
     * exists here. That subtype also needs a matching case in eventFromJson. Keys differ from the
     * turn keys, for example requested here versus requestedModel there.
     */
    private fun eventToJson(value: SafeTimelineEvent): JSONObject =
        when (value) {
            is SafeTimelineEvent.SpeechRecognition ->
                JSONObject()
                    .put("type", "speech")
                    .put("id", value.id)
                    .put("engine", value.engine.name)
                    .put("model", value.model?.name)
                    .put("duration", value.durationMillis)

            is SafeTimelineEvent.ModelSelection ->
                JSONObject()
                    .put("type", "model")
                    .put("id", value.id)
                    .put("provider", value.provider.name)
                    .put("requested", modelToString(value.requestedModel))
                    .put("resolved", modelToString(value.resolvedModel))
                    .put("effort", value.effort?.name)
                    .put("status", value.status.name)

            is SafeTimelineEvent.Tool ->
                JSONObject()
                    .put("type", "tool")
                    .put("id", value.id)
                    .put("tool", value.tool.name)
                    .put("operation", value.operation.name)
                    .put("status", value.status.name)

            is SafeTimelineEvent.DeviceAction ->
                JSONObject()
                    .put("type", "device")
                    .put("id", value.id)
                    .put("action", value.action.name)
                    .put("status", value.status.name)
                    .put("confirmation", value.confirmation.name)
                    .put("permission", value.permission.name)

            is SafeTimelineEvent.Usage ->
                JSONObject()
                    .put("type", "usage")
                    .put("id", value.id)
                    .put("totalTokens", value.totalTokens)

            is SafeTimelineEvent.Failure ->
                JSONObject()
                    .put("type", "failure")
                    .put("id", value.id)
                    .put("category", value.category.name)
                    .put("retryable", value.retryable)
        }

    /**
     * The id is validated before dispatching on type, so a bad id fails even when the type is also
     * unknown.
     */
    private fun eventFromJson(json: JSONObject): SafeTimelineEvent {
        val id = boundedId(json.getString("id"))
        // These tags must match the literals written by eventToJson. Any other tag throws
        // IllegalStateException.
        return when (json.getString("type")) {
            "speech" ->
                SafeTimelineEvent.SpeechRecognition(
                    id = id,
                    engine = enum<HistorySpeechEngine>(json.getString("engine")),
                    model = optionalString(json, "model")?.let { enum<HistorySpeechModel>(it) },
                    durationMillis = nonNegativeLong(json, "duration"),
                )

            "model" ->
                SafeTimelineEvent.ModelSelection(
                    id = id,
                    provider = enum<ProviderId>(json.getString("provider")),
                    requestedModel = modelFromString(json.getString("requested")),
                    resolvedModel = optionalString(json, "resolved")?.let(::modelFromString),
                    effort = optionalString(json, "effort")?.let { enum<HistoryEffort>(it) },
                    status = enum<HistoryTimelineStatus>(json.getString("status")),
                )

            "tool" ->
                SafeTimelineEvent.Tool(
                    id = id,
                    tool = enum<HistoryTool>(json.getString("tool")),
                    operation = enum<HistoryToolOperation>(json.getString("operation")),
                    status = enum<HistoryTimelineStatus>(json.getString("status")),
                )

            "device" ->
                SafeTimelineEvent.DeviceAction(
                    id = id,
                    action = enum<HistoryDeviceAction>(json.getString("action")),
                    status = enum<HistoryTimelineStatus>(json.getString("status")),
                    confirmation = enum<HistoryConfirmation>(json.getString("confirmation")),
                    permission = enum<HistoryPermission>(json.getString("permission")),
                )

            "usage" -> SafeTimelineEvent.Usage(id = id, totalTokens = nonNegativeLong(json, "totalTokens"))

            "failure" ->
                SafeTimelineEvent.Failure(
                    id = id,
                    category = enum<HistoryFailure>(json.getString("category")),
                    retryable = json.getBoolean("retryable"),
                )

            else -> error("unknown history event")
        }
    }

    /**
     * Unknown is stored as the literal "unknown" and null passes through. Callers use the null
     * result to omit the key.
     */
    private fun modelToString(value: ModelIdentity?): String? =
        when (value) {
            is ModelIdentity.Known -> value.id.value
            ModelIdentity.Unknown -> "unknown"
            null -> null
        }

    /**
     * Takes a non-null string, so callers strip absent values with optionalString before calling
     * it. A value other than "unknown" that ModelId.parse rejects throws IllegalStateException.
     */
    private fun modelFromString(value: String): ModelIdentity =
        if (value == "unknown") {
            ModelIdentity.Unknown
        } else {
            ModelIdentity.Known(ModelId.parse(value) ?: error("invalid model"))
        }

    /**
     * Lengths here are measured by graphemeCount, whereas boundedContent counts code points. The
     * value is returned unchanged, never trimmed, so any out-of-range value fails the decode.
     */
    private fun boundedSummary(
        value: String,
        max: Int,
        allowEmpty: Boolean,
    ): String {
        require(graphemeCount(value) <= max)
        // Any match of CACHE_CONTROL anywhere in the text rejects it.
        require(!CACHE_CONTROL.containsMatchIn(value))
        // With allowEmpty false, an empty string fails; with true, only length and CACHE_CONTROL
        // are checked.
        require(allowEmpty || value.isNotEmpty())
        return value
    }

    private fun boundedContent(
        value: String,
        max: Int,
        allowEmpty: Boolean,
    ): String {
        // A surrogate pair counts once, so 20000 characters outside the Basic Multilingual Plane
        // occupy 40000 chars and still pass.
        require(value.codePointCount(0, value.length) <= max)
        require(!CACHE_CONTROL.containsMatchIn(value))
        require(allowEmpty || value.isNotEmpty())
        return value
    }

    private fun boundedId(value: String): String {
        // Accepts 1 to 128 ASCII letters, digits, dots, underscores or hyphens. For example,
        // "turn-1" passes, while "turn 1" and a 129-character id fail.
        require(Regex("[A-Za-z0-9._-]{1,128}").matches(value))
        return value
    }
}
