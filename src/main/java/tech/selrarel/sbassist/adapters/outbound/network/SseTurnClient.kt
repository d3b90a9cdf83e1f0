/*
 * Turns a server-sent-events response for one assistant turn into typed TurnStreamEvent values.
 * consume and consumeSuspend read capped lines through readBoundedLine and gather data lines into
 * a buffer. On each blank line, and once more at end of stream, they pass that buffer to dispatch,
 * which joins it, parses JSON and maps the "type" field to a delta, device action, activity, done
 * or failure event. Malformed JSON and unknown types are dropped without error. Oversized lines,
 * events, streams or text fields throw SecondBrainApiException with PROTOCOL.
 */
package tech.selrarel.sbassist.adapters.outbound.network

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject
import tech.selrarel.sbassist.domain.assistant.AgentActivity
import tech.selrarel.sbassist.domain.assistant.AgentActivityKind
import tech.selrarel.sbassist.domain.assistant.AgentActivityStatus
import tech.selrarel.sbassist.domain.assistant.AgentToolFamily
import tech.selrarel.sbassist.domain.assistant.AgentToolOperation

internal object SseTurnClient {
    /**
     * Caps the delta "text" and done "reply" fields; a longer value throws through boundedContent
     * instead of being truncated.
     */
    private const val MAX_DELTA_CHARS = 128 * 1024
    private const val MAX_EVENT_CHARS = 256 * 1024
    private const val MAX_LINE_CHARS = 256 * 1024
    /**
     * Applies to the whole stream: rawDataChars is never reset between events, so every data value
     * plus one per line adds up across all events.
     */
    private const val MAX_STREAM_DATA_CHARS = 8 * 1024 * 1024
    /**
     * Must match the whole string, so "abc-1" passes while "a b" and the empty string fail.
     */
    private val safeId = Regex("[A-Za-z0-9._-]{1,128}")
    /**
     * Must start with a lowercase letter and is at most 64 characters, for example "open_note".
     */
    private val safeKind = Regex("[a-z][a-z0-9_]{0,63}")

    /**
     * Every event is kept in memory until the stream ends.
     */
    fun parse(input: InputStream): List<TurnStreamEvent> =
        buildList { consume(input, ::add) }

    fun consume(input: InputStream, onEvent: (TurnStreamEvent) -> Unit) {
        BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            val data = mutableListOf<String>()
            var rawDataChars = 0
            while (true) {
                val line = reader.readBoundedLine(MAX_LINE_CHARS) ?: break
                // A blank line ends the event; dispatch empties the buffer even when it yields
                // null.
                if (line.isEmpty()) {
                    dispatch(data)?.let(onEvent)
                } else if (line.startsWith(":")) {
                    // Comment lines are ignored.
                } else if (line == "data") {
                    data += ""
                    rawDataChars += 1
                } else if (line.startsWith("data:")) {
                    // Only one leading space is removed, so "data:  x" keeps " x". Other fields
                    // such as event: or id: match no branch and are ignored.
                    val value = line.removePrefix("data:").removePrefix(" ")
                    data += value
                    rawDataChars += value.length + 1
                }
                // Estimates the joined event size as the value lengths plus one per line, checked
                // after each line so an oversized event throws before it is dispatched.
                if (data.sumOf { it.length } + data.size > MAX_EVENT_CHARS) protocol()
                if (rawDataChars > MAX_STREAM_DATA_CHARS) protocol()
            }
            // Flushes a last event that was not followed by a blank line.
            dispatch(data)?.let(onEvent)
        }
    }

    /**
     * Same loop as consume but with a suspending callback; a change to one loop needs the same
     * change in the other.
     */
    suspend fun consumeSuspend(input: InputStream, onEvent: suspend (TurnStreamEvent) -> Unit) {
        BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            val data = mutableListOf<String>()
            var rawDataChars = 0
            while (true) {
                val line = reader.readBoundedLine(MAX_LINE_CHARS) ?: break
                if (line.isEmpty()) {
                    dispatch(data)?.let { onEvent(it) }
                } else if (line.startsWith(":")) {
                    // Comment lines are ignored.
                } else if (line == "data") {
                    data += ""
                    rawDataChars += 1
                } else if (line.startsWith("data:")) {
                    val value = line.removePrefix("data:").removePrefix(" ")
                    data += value
                    rawDataChars += value.length + 1
                }
                if (data.sumOf { it.length } + data.size > MAX_EVENT_CHARS) protocol()
                if (rawDataChars > MAX_STREAM_DATA_CHARS) protocol()
            }
            dispatch(data)?.let { onEvent(it) }
        }
    }

    private fun dispatch(data: MutableList<String>): TurnStreamEvent? {
        if (data.isEmpty()) return null
        val raw = data.joinToString("\n")
        // Clearing before parsing keeps lines of a broken event from leaking into the next one.
        data.clear()
        val json = try {
            JSONObject(raw)
        } catch (_: JSONException) {
            return null
        }
        // optString gives "" for a missing key, so an event without "type" falls to else and is
        // dropped.
        return when (json.optString("type")) {
            "delta" -> TurnStreamEvent.Delta(
                boundedContent(json.optString("text"), MAX_DELTA_CHARS),
                json.optBoolean("reset", false),
            )
            "device_action" -> deviceAction(json.optJSONObject("action"))
            "activity" -> activity(json.optJSONObject("activity"))
            "done" -> TurnStreamEvent.Done(
                boundedContent(json.optString("reply"), MAX_DELTA_CHARS),
                json.optString("sessionId").takeIf { safeId.matches(it) },
            )
            "error" -> TurnStreamEvent.Failure(failureForCode(json.optString("code")))
            else -> null
        }
    }

    private fun deviceAction(action: JSONObject?): TurnStreamEvent? {
        if (action == null) return null
        val id = action.optString("id").takeIf { safeId.matches(it) } ?: return null
        val kind = action.optString("kind").takeIf { safeKind.matches(it) } ?: return null
        // Measures the serialized action in UTF-8 bytes against the event limit, then builds a new
        // JSONObject from that text for the event.
        if (action.toString().toByteArray(Charsets.UTF_8).size > MAX_EVENT_CHARS) protocol()
        return TurnStreamEvent.DeviceAction(id, kind, JSONObject(action.toString()))
    }

    private fun activity(raw: JSONObject?): TurnStreamEvent.Activity? {
        if (raw == null) return null
        val id = raw.optString("id").takeIf { safeId.matches(it) } ?: return null
        // Must be an integral number from 1 to 512; otherwise the whole activity is dropped.
        val sequence = raw.safeInt("sequence", 1..512) ?: return null
        val kind = when (raw.optString("kind")) {
            "tool" -> AgentActivityKind.TOOL
            "todo" -> AgentActivityKind.TODO
            "subagent" -> AgentActivityKind.SUBAGENT
            "web_search" -> AgentActivityKind.WEB_SEARCH
            "file_change" -> AgentActivityKind.FILE_CHANGE
            "usage" -> AgentActivityKind.USAGE
            else -> return null
        }
        // A missing status maps to null, but an unrecognised value drops the whole activity.
        val status = when (raw.optString("status")) {
            "running" -> AgentActivityStatus.RUNNING
            "done" -> AgentActivityStatus.DONE
            "failed" -> AgentActivityStatus.FAILED
            "" -> null
            else -> return null
        }
        val toolFamily = when (raw.optString("toolFamily")) {
            "rote" -> AgentToolFamily.ROTE
            "todo" -> AgentToolFamily.TODO
            "knowledge_collector" -> AgentToolFamily.KNOWLEDGE_COLLECTOR
            "other" -> AgentToolFamily.OTHER
            "" -> null
            else -> return null
        }
        val operation = when (raw.optString("operation")) {
            "read" -> AgentToolOperation.READ
            "search" -> AgentToolOperation.SEARCH
            "create" -> AgentToolOperation.CREATE
            "update" -> AgentToolOperation.UPDATE
            "delete" -> AgentToolOperation.DELETE
            "complete" -> AgentToolOperation.COMPLETE
            "other" -> AgentToolOperation.OTHER
            "" -> null
            else -> return null
        }
        // Family and operation must come together: toolFamily "rote" without an operation returns
        // null.
        if ((toolFamily == null) != (operation == null)) return null
        // A present but invalid count rejects the activity, for example itemCount 513 or 2.5; an
        // absent count is allowed and stays null.
        listOf(
            "itemCount" to (0..512),
            "completedCount" to (0..512),
            "inputTokens" to (0..1_000_000_000),
            "outputTokens" to (0..1_000_000_000),
            "totalTokens" to (0..1_000_000_000),
        ).forEach { (name, range) ->
            if (raw.has(name) && raw.safeInt(name, range) == null) return null
        }
        // Any exception from building AgentActivity becomes null, so the event is dropped rather
        // than ending the stream.
        return runCatching {
            TurnStreamEvent.Activity(
                AgentActivity(
                    id = id,
                    sequence = sequence,
                    kind = kind,
                    status = status,
                    toolFamily = toolFamily,
                    operation = operation,
                    itemCount = raw.optionalSafeInt("itemCount", 0..512),
                    completedCount = raw.optionalSafeInt("completedCount", 0..512),
                    inputTokens = raw.optionalSafeInt("inputTokens", 0..1_000_000_000),
                    outputTokens = raw.optionalSafeInt("outputTokens", 0..1_000_000_000),
                    totalTokens = raw.optionalSafeInt("totalTokens", 0..1_000_000_000),
                ),
            )
        }.getOrNull()
    }

    /**
     * Several provider codes share one failure, and null or any unlisted code maps to SERVER.
     */
    internal fun failureForCode(raw: String?): ApiFailure = when (raw) {
        "unauthorized" -> ApiFailure.PAIRING_REVOKED
        "forbidden" -> ApiFailure.ACCESS_DENIED
        "provider_authentication_failed" -> ApiFailure.ACCESS_DENIED
        "provider_quota_exhausted" -> ApiFailure.QUOTA_EXHAUSTED
        "provider_access_denied" -> ApiFailure.ACCESS_DENIED
        "rate_limited" -> ApiFailure.QUOTA_EXHAUSTED
        "quota_exhausted" -> ApiFailure.QUOTA_EXHAUSTED
        "timeout" -> ApiFailure.TIMEOUT
        else -> ApiFailure.SERVER
    }

    /**
     * Throws rather than cutting the text, so a client never shows a silently shortened reply.
     */
    private fun boundedContent(value: String, max: Int): String {
        if (value.length > max) protocol()
        return value
    }

    private fun protocol(): Nothing = throw SecondBrainApiException(ApiFailure.PROTOCOL)
}

/** Accepts only finite integral JSON numbers inside the supplied safe range. */
internal fun JSONObject.safeInt(name: String, range: IntRange): Int? {
    if (!has(name) || isNull(name)) return null
    val number = opt(name) as? Number ?: return null
    val value = number.toDouble()
    // Rejects NaN, infinities and fractions: 3.0 passes as 3, 2.5 returns null.
    if (!value.isFinite() || value % 1.0 != 0.0) return null
    val longValue = number.toLong()
    // The range is checked on the Long before narrowing, so 4294967297, which toInt wraps to 1, is
    // rejected instead of passing as 1.
    return longValue.toInt().takeIf { longValue in range }
}

/**
 * An absent key gives null without consulting the range.
 */
internal fun JSONObject.optionalSafeInt(name: String, range: IntRange): Int? =
    if (has(name)) safeInt(name, range) else null

/**
 * Reads one line ended by LF, CR or CRLF, failing with a protocol error once the
 * line grows beyond [maxChars] characters. Returns null at end of stream when
 * nothing was read.
 */
internal fun BufferedReader.readBoundedLine(maxChars: Int): String? {
    // The starting capacity is kept small even when the cap is large.
    val builder = StringBuilder(minOf(maxChars, 256))
    while (true) {
        val code = read()
        when (code) {
            -1 -> return if (builder.isEmpty()) null else builder.toString()
            '\n'.code -> return builder.toString()
            '\r'.code -> {
                // Peeks one character so that CRLF is taken as a single terminator; after a lone
                // CR the reset leaves that character for the next call.
                mark(1)
                if (read() != '\n'.code) reset()
                return builder.toString()
            }
            else -> {
                // Counts UTF-16 characters, not bytes, against maxChars.
                builder.append(code.toChar())
                if (builder.length > maxChars) throw SecondBrainApiException(ApiFailure.PROTOCOL)
            }
        }
    }
}
