/*
 * Checks the turn id and chat mode once at creation and works out whether device actions are
 * enabled. It then builds JSON chat request bodies and decides whether a server session transcript
 * may be reused. An invalid turn id, mode or conversation id throws IllegalArgumentException.
 */
package tech.selrarel.sbassist

import org.json.JSONObject

class MobileChatRequestPolicy private constructor(
    val turnId: String,
    val mode: String,
    val enableDeviceActions: Boolean,
) {
    /**
     * A null id gives null; otherwise the id is returned only for turns without device actions.
     */
    fun transcriptSessionId(serverSessionId: String?): String? {
        if (serverSessionId == null) return null
        // Turns with device actions never reuse the server session transcript.
        if (enableDeviceActions) return null
        return serverSessionId
    }

    fun buildRequest(
        conversationId: String,
        provider: String,
        prompt: String,
        transcript: JSONObject,
        context: JSONObject?,
        model: String?,
        effort: String?,
    ): JSONObject {
        // Allows 1–128 letters, digits, underscores or hyphens; unlike turn ids, dots are
        // rejected.
        require(conversationIdPattern.matches(conversationId)) { "invalid conversation id" }
        return JSONObject()
            .put("provider", provider)
            .put("prompt", prompt)
            .put("client", "sb-assist-voice")
            .put("turnId", turnId)
            .put("conversationId", conversationId)
            .put("mode", mode)
            .put("transcript", transcript)
            .apply {
                // Optional keys are left out entirely instead of being written as null.
                if (enableDeviceActions) put("deviceActions", true)
                if (context != null) put("context", context)
                if (model != null) put("model", model)
                if (effort != null) put("reasoningEffort", effort)
            }
    }

    companion object {
        private val turnIdPattern = Regex("^[A-Za-z0-9._-]{1,64}$")
        private val conversationIdPattern = Regex("^[A-Za-z0-9_-]{1,128}$")

        fun create(
            turnId: String,
            mode: String,
            phoneActionsAvailable: Boolean,
        ): MobileChatRequestPolicy {
            require(turnIdPattern.matches(turnId)) { "invalid mobile chat turn id" }
            require(mode == "ask" || mode == "act") {
                "Chat mode must be ask or act"
            }
            return MobileChatRequestPolicy(
                turnId = turnId,
                mode = mode,
                enableDeviceActions = phoneActionsAvailable && mode == "act",
            )
        }
    }
}
