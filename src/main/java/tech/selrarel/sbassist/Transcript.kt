/*
 * Builds and edits a conversation transcript stored as a JSONObject, which empty creates with a
 * turns array and a nativeSessions map. The add methods append user or assistant turns in place.
 * The Once variants first scan turns for the same role and operationId: an exact repeat returns
 * silently, and differing text throws IllegalStateException. Assistant additions also set
 * lastProvider and, given a session id, map the provider and model to it. firstUserText reads back
 * the earliest user turn.
 */
package tech.selrarel.sbassist

import org.json.JSONArray
import org.json.JSONObject

object Transcript {
    fun empty() = JSONObject()
        .put("mode", "native_isolated")
        .put("turns", JSONArray())
        .put("nativeSessions", JSONObject())

    /**
     * Takes no operation id, so calling it twice appends two identical turns.
     */
    fun addUser(transcript: JSONObject, text: String) {
        transcript.getJSONArray("turns").put(JSONObject().put("role", "user").put("text", text).put("client", "sb-assist-voice"))
    }

    /** Adds a user turn at most once per operation id. */
    fun addUserOnce(transcript: JSONObject, text: String, operationId: String) {
        // Only turns of the same role are compared, so a user turn and an assistant turn may share
        // one operation id.
        val turns = transcript.getJSONArray("turns")
        for (i in 0 until turns.length()) {
            val turn = turns.optJSONObject(i) ?: continue
            if (turn.optString("role") == "user" && turn.optString("operationId") == operationId) {
                // A retry must carry identical text; a mismatch throws rather than keeping either
                // version.
                if (turn.optString("text") != text) throw IllegalStateException("conflicting transcript operation id")
                return
            }
        }
        turns.put(
            JSONObject().put("role", "user").put("text", text)
                .put("client", "sb-assist-voice").put("operationId", operationId),
        )
    }

    fun addAssistant(transcript: JSONObject, text: String, provider: String, model: String?, sessionId: String?) {
        val turn = JSONObject().put("role", "assistant").put("text", text).put("provider", provider)
        if (!model.isNullOrBlank()) turn.put("model", model)
        transcript.getJSONArray("turns").put(turn)
        // Overwritten on every assistant turn, so it names the provider of the most recent one.
        transcript.put("lastProvider", provider)
        if (sessionId != null) {
            // Sessions are keyed per provider and model: provider "p" with model "m" gives "p:m",
            // and a blank model gives "p". A later session for the same key replaces the earlier
            // one.
            val key = if (model.isNullOrBlank()) provider else "$provider:$model"
            transcript.getJSONObject("nativeSessions").put(key, sessionId)
        }
    }

    /** Adds an assistant turn at most once per operation id. */
    fun addAssistantOnce(transcript: JSONObject, text: String, provider: String, model: String?, sessionId: String?, operationId: String) {
        // Same duplicate check as addUserOnce, restricted to assistant turns.
        val turns = transcript.getJSONArray("turns")
        for (i in 0 until turns.length()) {
            val turn = turns.optJSONObject(i) ?: continue
            if (turn.optString("role") == "assistant" && turn.optString("operationId") == operationId) {
                if (turn.optString("text") != text) throw IllegalStateException("conflicting transcript operation id")
                return
            }
        }
        val turn = JSONObject().put("role", "assistant").put("text", text).put("provider", provider)
            .put("operationId", operationId)
        if (!model.isNullOrBlank()) turn.put("model", model)
        turns.put(turn)
        transcript.put("lastProvider", provider)
        if (sessionId != null) {
            val key = if (model.isNullOrBlank()) provider else "$provider:$model"
            transcript.getJSONObject("nativeSessions").put(key, sessionId)
        }
    }

    /**
     * Returns an empty string when turns is missing or holds no user turn; non-object entries are
     * skipped.
     */
    fun firstUserText(transcript: JSONObject): String {
        val turns = transcript.optJSONArray("turns") ?: return ""
        for (i in 0 until turns.length()) {
            val turn = turns.optJSONObject(i) ?: continue
            if (turn.optString("role") == "user") return turn.optString("text")
        }
        return ""
    }
}
