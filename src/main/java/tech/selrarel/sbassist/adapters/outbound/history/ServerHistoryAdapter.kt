/*
 * Fetches conversation-list pages and single conversations from the server JSON API, checks every
 * field against fixed patterns, sets and limits, and publishes the results through two StateFlows.
 * Any value the parsers reject goes to protocol(), which throws SecondBrainApiException with
 * ApiFailure.PROTOCOL, and refresh and loadConversation always rethrow that failure rather than
 * answer from the cache. Both calls parse on the io dispatcher, set their StateFlow and then write
 * the result to the HistoryCache; some other failures publish a cached copy instead. Cursor pages
 * are merged into the page already held in recent, so they build on an earlier first-page refresh.
 */
package tech.selrarel.sbassist.adapters.outbound.history

import java.text.BreakIterator
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApi
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.domain.catalog.ModelId
import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.history.ConversationHistory
import tech.selrarel.sbassist.domain.history.ConversationId
import tech.selrarel.sbassist.domain.history.HistoryConversationSummary
import tech.selrarel.sbassist.domain.history.HistoryCursor
import tech.selrarel.sbassist.domain.history.HistoryPage
import tech.selrarel.sbassist.domain.history.HistoryTurnStatus
import tech.selrarel.sbassist.domain.history.SafeHistoryTurn
import tech.selrarel.sbassist.ports.HistoryPort

/**
 * Matches C0 control characters other than tab, line feed and carriage return, plus DEL; any match
 * rejects titles, previews, transcripts and responses.
 */
private val FORBIDDEN_HISTORY_CONTROLS = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]")
/**
 * One ASCII letter or digit, then up to 63 letters, digits, dots, underscores or hyphens, so at
 * most 64 characters.
 */
private val SAFE_METADATA_TOKEN = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

/**
 * Rejects a missing key, a non-array value, or more than max elements; callers cap conversations
 * at PAGE_SIZE, turns at MAX_TURNS and events at MAX_EVENTS.
 */
internal fun JSONObject.requiredArray(key: String, max: Int): JSONArray {
    val array = optJSONArray(key) ?: protocol()
    if (array.length() > max) protocol()
    return array
}

/**
 * Every element must be a JSON object; a null, string or number element anywhere rejects the whole
 * array.
 */
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { optJSONObject(it) ?: protocol() }
/**
 * The value must be a JSON string: numbers and booleans are not converted, and an absent key
 * rejects.
 */
internal fun JSONObject.string(key: String): String = opt(key) as? String ?: protocol()
/**
 * An absent key and an explicit JSON null both give null; any present non-string value rejects.
 */
internal fun JSONObject.optionalString(key: String): String? = if (!has(key) || isNull(key)) null else (opt(key) as? String ?: protocol())
/**
 * Works like optionalString, but a present value must also match SAFE_METADATA_TOKEN.
 */
internal fun JSONObject.optionalSafeToken(key: String): String? = optionalString(key)?.also {
    if (it.isEmpty() || it.length > 64 || !SAFE_METADATA_TOKEN.matches(it)) protocol()
}

// Accepts only finite numbers that are exactly representable as a Long.
internal fun JSONObject.exactLong(key: String): Long? {
    // A missing or null key gives null, so callers that require the number turn that null into
    // protocol() themselves.
    if (!has(key) || isNull(key)) return null
    val number = opt(key) as? Number ?: protocol()
    val value = number.toDouble()
    val long = number.toLong()
    // The Math.abs check fails for infinities and for NaN, since NaN compares false; the round
    // trip rejects fractions, so 2.5 becomes 2, 2.0 differs from 2.5, and the value is refused.
    return long.takeIf { Math.abs(value) <= Double.MAX_VALUE && value == long.toDouble() } ?: protocol()
}

/**
 * Parses an ISO-8601 instant in the form Instant.parse accepts, such as one ending in Z, into
 * epoch milliseconds; any parse failure becomes a protocol failure.
 */
internal fun String.timestamp(): Long = try {
    Instant.parse(this).toEpochMilli()
} catch (_: DateTimeParseException) {
    protocol()
}

/**
 * Length is counted in grapheme clusters, so an e followed by a combining accent counts as one;
 * blank text rejects unless allowEmpty is set, which admits both empty and whitespace-only
 * strings.
 */
internal fun String.summaryText(max: Int, allowEmpty: Boolean = false): String {
    if (graphemeCount() > max || FORBIDDEN_HISTORY_CONTROLS.containsMatchIn(this) || (!allowEmpty && isBlank())) protocol()
    return this
}
/**
 * Counts code points rather than UTF-16 units, so a character outside the BMP counts once; empty
 * text always rejects.
 */
internal fun String.historyContent(max: Int): String =
    takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= max && !FORBIDDEN_HISTORY_CONTROLS.containsMatchIn(it) }
        ?: protocol()
/**
 * first() gives the start boundary and each next() moves one boundary on, so the loop counts
 * clusters; text with no boundary after the start gives 0.
 */
private fun String.graphemeCount(): Int {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).also { it.setText(this) }
    var count = 0; val start = iterator.first()
    while (start != BreakIterator.DONE && iterator.next() != BreakIterator.DONE) count++
    return count
}

/**
 * Unknown status strings reject the payload.
 */
internal fun turnStatus(raw: String) = when (raw) {
    "running" -> HistoryTurnStatus.RUNNING
    "completed" -> HistoryTurnStatus.COMPLETED
    "failed" -> HistoryTurnStatus.FAILED
    "cancelled" -> HistoryTurnStatus.CANCELLED
    else -> protocol()
}
/**
 * Unlike turnStatus, an unrecognised provider name maps to UNKNOWN instead of rejecting.
 */
internal fun provider(raw: String) = when (raw) {
    "claude" -> ProviderId.CLAUDE; "opencode" -> ProviderId.OPENCODE; "codex" -> ProviderId.CODEX
    "copilot" -> ProviderId.COPILOT; else -> ProviderId.UNKNOWN
}
/**
 * A string that ModelId.parse does not accept becomes ModelIdentity.Unknown rather than a failure.
 */
internal fun model(raw: String): ModelIdentity = ModelId.parse(raw)?.let(ModelIdentity::Known) ?: ModelIdentity.Unknown

// Rejects a malformed server history payload.
internal fun protocol(): Nothing = throw SecondBrainApiException(ApiFailure.PROTOCOL)

/** Loads conversation history from the server, strictly validating every field, and falls back to
 * the local cache on recoverable failures. */
class ServerHistoryAdapter(
    private val api: SecondBrainApi,
    private val deviceId: String,
    private val cache: HistoryCache = NoHistoryCache,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : HistoryPort {
    // Both start null; history is also reset to null when the server reports a conversation
    // missing.
    private val mutableRecent = MutableStateFlow<HistoryPage?>(null)
    private val mutableHistory = MutableStateFlow<ConversationHistory?>(null)
    val recent: StateFlow<HistoryPage?> = mutableRecent.asStateFlow()
    val history: StateFlow<ConversationHistory?> = mutableHistory.asStateFlow()

    init {
        // Construction throws IllegalArgumentException if the device id does not fit DEVICE_ID or
        // the cache belongs to another device.
        require(deviceId matches DEVICE_ID)
        require(cache.ownerDeviceId == null || cache.ownerDeviceId == deviceId)
    }

    override fun observeRecent(): Flow<HistoryPage?> = recent
    override fun observeConversation(): Flow<ConversationHistory?> = history

    // A null cursor fetches the first page and replaces recent; a non-null cursor fetches a
    // following page and appends it through merge.
    override suspend fun refresh(cursor: HistoryCursor?): HistoryPage {
        return try {
            val path = buildString {
                append("/api/history?limit=")
                append(PAGE_SIZE)
                cursor?.let { append("&cursor=").append(it.value) }
            }
            val page = withContext(io) { parsePage(api.getJson(path)) }
            val merged = if (cursor == null) page else merge(recent.value, page)
            mutableRecent.value = merged
            // The cache receives the merged page, not just the last response, and only after
            // recent has been updated.
            withContext(io) { cache.savePage(merged) }
            merged
        } catch (error: SecondBrainApiException) {
            // Revoked pairing, denied access, protocol failures and any failure while paging
            // propagate; only other failures on the first page fall back to the cache.
            if (
                error.failure == ApiFailure.PAIRING_REVOKED ||
                error.failure == ApiFailure.ACCESS_DENIED ||
                error.failure == ApiFailure.PROTOCOL ||
                cursor != null
            ) {
                throw error
            }
            // With no cached page, the original network error is rethrown.
            val cached = withContext(io) { cache.loadPage() } ?: throw error
            // The cached page is published with stale set but is not written back to the cache.
            cached.copy(stale = true).also { mutableRecent.value = it }
        }
    }

    override suspend fun loadConversation(id: ConversationId): ConversationHistory? {
        return try {
            val conversation = withContext(io) {
                parseConversation(api.getJson("/api/history/${id.value}"), id)
            }
            mutableHistory.value = conversation
            withContext(io) { cache.saveConversation(conversation) }
            conversation
        } catch (error: SecondBrainApiException) {
            when (error.failure) {
                ApiFailure.NOT_FOUND -> {
                    // Clearing history stops observers from still showing a previously loaded
                    // conversation after a not-found reply.
                    mutableHistory.value = null
                    null
                }

                // Unlike refresh, ACCESS_DENIED is not listed here, so it reaches the cache
                // fallback below with the other failures.
                ApiFailure.PAIRING_REVOKED, ApiFailure.PROTOCOL -> throw error
                else -> {
                    // The cache is looked up by the requested id; a miss rethrows the original
                    // error.
                    val cached = withContext(io) { cache.loadConversation(id) } ?: throw error
                    mutableHistory.value = cached
                    cached
                }
            }
        }
    }

    // Rows are kept in server order, and one bad row rejects the whole page.
    private fun parsePage(payload: JSONObject): HistoryPage {
        val conversations = payload.requiredArray("conversations", PAGE_SIZE)
            .objects()
            .map(::parseSummary)
        // Two rows with the same conversation id reject the page.
        if (conversations.map { it.id }.toSet().size != conversations.size) protocol()
        // An absent or null nextCursor means no further page; a present value must be a string
        // that HistoryCursor.parse accepts.
        val nextCursor = if (payload.has("nextCursor") && !payload.isNull("nextCursor")) {
            HistoryCursor.parse(payload.opt("nextCursor") as? String) ?: protocol()
        } else {
            null
        }
        return HistoryPage(conversations, nextCursor)
    }

    // Each summary must belong to this device's mobile owner, and its updatedAt may not come
    // before its createdAt.
    private fun parseSummary(row: JSONObject): HistoryConversationSummary {
        requireOwnMobileOwner(row.optJSONObject("owner"))
        val id = ConversationId.parse(row.string("conversationId")) ?: protocol()
        val startedAt = row.string("createdAt").timestamp()
        val updatedAt = row.string("updatedAt").timestamp()
        if (updatedAt < startedAt) protocol()
        // turnCount must be an exact integer from 0 to MAX_TURNS, so 65 or 3.5 rejects; the range
        // check also keeps toInt lossless.
        val turnCount = row.exactLong("turnCount")
            ?.takeIf { it in 0..MAX_TURNS }
            ?.toInt()
            ?: protocol()
        // Titles must be non-blank and at most 80 graphemes, while previews may be empty and at
        // most 160; lastStatus is strict, but lastProvider and lastModel fall back to unknown
        // values.
        return HistoryConversationSummary(
            id = id,
            title = row.string("title").summaryText(MAX_TITLE_CHARS),
            preview = row.string("preview").summaryText(MAX_PREVIEW_CHARS, allowEmpty = true),
            createdAtEpochMillis = startedAt,
            updatedAtEpochMillis = updatedAt,
            turnCount = turnCount,
            lastStatus = row.optionalString("lastStatus")?.let { turnStatus(it) },
            lastProvider = row.optionalString("lastProvider")?.let { provider(it) },
            lastModel = row.optionalString("lastModel")?.let { model(it) },
        )
    }

    private fun parseConversation(
        payload: JSONObject,
        expectedId: ConversationId,
    ): ConversationHistory {
        // The conversation sits under a history object whose version must be exactly 1; a missing
        // version also rejects.
        val history = payload.optJSONObject("history") ?: protocol()
        if (history.exactLong("version") != 1L) protocol()
        requireOwnMobileOwner(history.optJSONObject("owner"))
        val id = ConversationId.parse(history.string("conversationId")) ?: protocol()
        // A payload naming a different conversation than the one requested is rejected.
        if (id != expectedId) protocol()
        val createdAt = history.string("createdAt").timestamp()
        val updatedAt = history.string("updatedAt").timestamp()
        if (updatedAt < createdAt) protocol()
        // Each turn goes through parseTurn, so one invalid turn rejects the whole conversation.
        val turns = history.requiredArray("turns", MAX_TURNS).objects().map(::parseTurn)
        return ConversationHistory(id, createdAt, updatedAt, turns)
    }

    private fun parseTurn(row: JSONObject): SafeHistoryTurn {
        val turnId = row.string("turnId").takeIf { it matches TURN_ID } ?: protocol()
        val startedAt = row.string("startedAt").timestamp()
        val updatedAt = row.string("updatedAt").timestamp()
        val completedAt = row.optionalString("completedAt")?.timestamp()
        // startedAt must not exceed updatedAt, and completedAt, when present, must lie within that
        // span; with started 1000 and updated 5000, a completedAt of 6000 rejects.
        if (updatedAt < startedAt || completedAt != null && completedAt !in startedAt..updatedAt) {
            protocol()
        }
        val usage = row.optJSONObject("usage")
        // A missing usage object or totalTokens gives null, and a negative count is also turned
        // into null rather than rejected.
        val totalTokens = usage?.exactLong("totalTokens")?.takeIf { it >= 0 }
        // status is only checked here; it stays a string until HistoryMetadataAcl converts it.
        val status = row.string("status").takeIf { it in TURN_STATUSES } ?: protocol()
        val failureCategory = row.optionalString("errorCategory")?.takeIf { it in FAILURE_CATEGORIES }
        // Reading errorCategory a second time separates an absent category, which is allowed, from
        // an unknown one, which rejects.
        if (row.optionalString("errorCategory") != null && failureCategory == null) protocol()
        // Each event's expected sequence is its position plus one, so the third event must carry
        // sequence 3 and gaps or reordering reject.
        val timeline = row.requiredArray("timeline", MAX_EVENTS)
            .objects()
            .mapIndexed { index, event ->
                parseEvent(event, index + 1, startedAt, updatedAt, totalTokens)
            }
        // An empty timeline, or one that does not open with a started event, rejects.
        if (timeline.firstOrNull() !is HistoryTimelineTransportDto.Started) protocol()
        // Provider and model strings pass through unchecked here, and reasoningEffort must be a
        // safe token; transcript is required and response optional, each limited in code points.
        return HistoryMetadataAcl.toDomain(
            HistoryTurnTransportDto(
                turnId = turnId,
                transcript = row.string("transcript").historyContent(MAX_TRANSCRIPT_CHARS),
                response = row.optionalString("response")?.historyContent(MAX_RESPONSE_CHARS),
                provider = row.optionalString("provider"),
                requestedModel = row.optionalString("requestedModel"),
                resolvedModel = row.optionalString("resolvedModel"),
                reasoningEffort = row.optionalSafeToken("reasoningEffort"),
                status = status,
                startedAtEpochMillis = startedAt,
                updatedAtEpochMillis = updatedAt,
                completedAtEpochMillis = completedAt,
                errorCategory = failureCategory,
                totalTokens = totalTokens,
                timeline = timeline,
            ),
        )
    }

    // totalTokens is the turn-level value and is copied into every usage event; no count is read
    // from the event itself.
    private fun parseEvent(
        row: JSONObject,
        expectedSequence: Int,
        turnStartedAt: Long,
        turnUpdatedAt: Long,
        totalTokens: Long?,
    ): HistoryTimelineTransportDto {
        val sequence = row.exactLong("sequence")
            ?.takeIf { it == expectedSequence.toLong() }
            ?.toInt()
            ?: protocol()
        val at = row.string("at").timestamp()
        // Each event time must fall inside the turn's startedAt..updatedAt span, both ends
        // included.
        if (at !in turnStartedAt..turnUpdatedAt) protocol()
        return when (row.string("type")) {
            "started" -> HistoryTimelineTransportDto.Started(sequence, at)
            "activity" -> {
                val activityType = row.string("activityType").takeIf { it in ACTIVITY_TYPES }
                    ?: protocol()
                val identifier = row.optionalString("id")
                val activityStatusWire = row.optionalString("status")
                val toolFamilyWire = row.optionalString("toolFamily")
                val operationWire = row.optionalString("operation")
                // tool and subagent activities need an id matching EVENT_ID and a status from
                // ACTIVITY_STATUSES, where a missing status also fails; other activity types may
                // carry neither.
                if (activityType == "tool" || activityType == "subagent") {
                    if (identifier == null || !(identifier matches EVENT_ID) ||
                        activityStatusWire !in ACTIVITY_STATUSES
                    ) {
                        protocol()
                    }
                } else if (identifier != null || activityStatusWire != null) {
                    protocol()
                }
                if (activityType == "tool") {
                    // For tool activities, toolFamily and operation come as a pair or not at all,
                    // so a family without an operation rejects; non-tool activities may carry
                    // neither.
                    if ((toolFamilyWire == null) != (operationWire == null)) protocol()
                    if (toolFamilyWire != null && toolFamilyWire !in TOOL_FAMILIES) protocol()
                    if (operationWire != null && operationWire !in TOOL_OPERATIONS) protocol()
                } else if (toolFamilyWire != null || operationWire != null) {
                    protocol()
                }
                HistoryTimelineTransportDto.Activity(
                    sequence = sequence,
                    atEpochMillis = at,
                    activityType = activityType,
                    id = identifier,
                    status = activityStatusWire,
                    toolFamily = toolFamilyWire,
                    operation = operationWire,
                )
            }

            "device_action" -> {
                // Device actions need id, kind and status, each checked against its fixed pattern
                // or set.
                HistoryTimelineTransportDto.DeviceAction(
                    sequence = sequence,
                    atEpochMillis = at,
                    id = row.string("id").takeIf { it matches EVENT_ID } ?: protocol(),
                    kind = row.string("kind").takeIf { it in DEVICE_ACTIONS } ?: protocol(),
                    status = row.string("status").takeIf { it in DEVICE_STATUSES } ?: protocol(),
                )
            }

            "completed" -> HistoryTimelineTransportDto.Completed(sequence, at)
            "failed" -> HistoryTimelineTransportDto.Failed(
                sequence = sequence,
                atEpochMillis = at,
                category = row.string("category").takeIf { it in FAILURE_CATEGORIES }
                    ?: protocol(),
            )

            "usage" -> HistoryTimelineTransportDto.Usage(sequence, at, totalTokens)
            else -> protocol()
        }
    }

    // The owner object must have kind mobile and this adapter's deviceId; a missing owner or
    // another device's id rejects the row or conversation.
    private fun requireOwnMobileOwner(owner: JSONObject?) {
        if (owner == null || owner.optString("kind") != "mobile" ||
            owner.optString("deviceId") != deviceId
        ) {
            protocol()
        }
    }

    // Existing rows come first in their order, then new rows whose ids are not yet present;
    // existing A, B plus page B, C gives A, B, C, keeping the old B.
    private fun merge(existing: HistoryPage?, page: HistoryPage): HistoryPage {
        val seen = mutableSetOf<String>()
        val merged = buildList {
            existing?.conversations.orEmpty()
                .forEach { seen.add(it.id.value); add(it) }
            page.conversations
                .forEach { if (seen.add(it.id.value)) add(it) }
        }
        // The list is cut to 100 rows, but nextCursor comes from the new page, so rows past the
        // cap are dropped while paging still moves forward.
        return HistoryPage(merged.take(MAX_CACHED_SUMMARIES), page.nextCursor, stale = false)
    }

    companion object {
        /**
         * Serves both as the request limit and as the most rows a page may return.
         */
        private const val PAGE_SIZE = 50
        /**
         * Caps both a conversation's turns array and a summary's turnCount.
         */
        private const val MAX_TURNS = 64
        private const val MAX_EVENTS = 512
        private const val MAX_CACHED_SUMMARIES = 100
        private const val MAX_TITLE_CHARS = 80
        private const val MAX_PREVIEW_CHARS = 160
        private const val MAX_TRANSCRIPT_CHARS = 20_000
        private const val MAX_RESPONSE_CHARS = 100_000

        private val DEVICE_ID = Regex("dev_[A-Za-z0-9._-]{1,120}")
        private val TURN_ID = Regex("[A-Za-z0-9._-]{1,64}")
        /**
         * Ids for tool, subagent and device-action events: the prefix, an underscore, then
         * lowercase letters or digits.
         */
        private val EVENT_ID = Regex("(?:tool|subagent|device)_[a-z0-9]+")
        private val TURN_STATUSES = setOf("running", "completed", "failed", "cancelled")
        private val FAILURE_CATEGORIES = setOf(
            "cancelled", "timeout", "unauthorized", "forbidden", "rate_limited",
            "provider_unavailable", "internal",
        )
        private val ACTIVITY_TYPES = setOf("tool", "subagent", "web_search", "file_change", "todo")
        private val ACTIVITY_STATUSES = setOf("running", "done", "failed")
        private val TOOL_FAMILIES = setOf("todo", "rote", "knowledge_collector", "other")
        private val TOOL_OPERATIONS = setOf("read", "search", "create", "update", "delete", "complete", "other")
        private val DEVICE_STATUSES = setOf("requested", "done", "failed", "denied", "unsupported")
        private val DEVICE_ACTIONS = setOf(
            "calendar_add", "calendar_list", "alarm_set", "timer_set", "call",
            "sms_send", "sms_read", "play_music", "navigate", "open_app",
        )
    }
}
