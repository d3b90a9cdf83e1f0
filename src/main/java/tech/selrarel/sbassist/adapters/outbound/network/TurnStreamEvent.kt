package tech.selrarel.sbassist.adapters.outbound.network

import org.json.JSONObject
import tech.selrarel.sbassist.domain.assistant.AgentActivity

/**
 * One event decoded from the turn response stream. A device action keeps its payload
 * out of [toString].
 */
internal sealed interface TurnStreamEvent {
    data class Activity(val activity: AgentActivity) : TurnStreamEvent
    data class Delta(val text: String, val reset: Boolean) : TurnStreamEvent
    /**
     * Not a data class, so no generated toString exposes the payload.
     */
    class DeviceAction(val id: String, val kind: String, private val payload: JSONObject) : TurnStreamEvent {
        /**
         * Reparses the text, so callers' edits never reach the held payload.
         */
        fun payloadCopy(): JSONObject = JSONObject(payload.toString())
        override fun toString(): String = "DeviceAction(id=$id, kind=$kind, payload=<redacted>)"
    }
    data class Done(val reply: String, val sessionId: String?) : TurnStreamEvent
    data class Failure(val failure: ApiFailure) : TurnStreamEvent
}
