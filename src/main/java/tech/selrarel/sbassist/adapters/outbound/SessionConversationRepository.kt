package tech.selrarel.sbassist.adapters.outbound

import org.json.JSONObject

/**
 * Outbound port for the local conversation transcript.
 */
interface SessionConversationRepository {
    fun load(): JSONObject
    fun save(transcript: JSONObject)
    fun reset()
    /**
     * Takes the transcript explicitly, so callers choose which one is titled.
     */
    fun title(transcript: JSONObject): String
    fun conversationId(): String
}
