/*
 * Holds the engine settings and timing marks of one voice turn and turns them into a compact JSON
 * string. Only non-null fields are written, and free-text values go through safe() first.
 */
package tech.selrarel.sbassist

import org.json.JSONObject

data class VoiceTurnMetrics(
    val engine: String,
    val model: String? = null,
    val threads: Int? = null,
    val thermalBucket: String? = null,
    val powerSave: Boolean? = null,
    val micReadyMs: Long? = null,
    val firstPreviewMs: Long? = null,
    val endpointMs: Long? = null,
    val sttDoneMs: Long? = null,
    val requestSentMs: Long? = null,
    val serverAcceptedMs: Long? = null,
    val firstDeltaMs: Long? = null,
    val firstTtsMs: Long? = null,
    val completedMs: Long? = null,
    val errorCode: String? = null
) {
    fun serialize(): String {
        val json = JSONObject()
        json.put("schema", 1)
        json.put("engine", safe(engine))
        model?.let { json.put("model", safe(it)) }
        // Threads are clamped to 1..16, so 32 is written as 16 and 0 as 1.
        threads?.let { json.put("threads", it.coerceIn(1, 16)) }
        thermalBucket?.let { json.put("thermal", safe(it)) }
        powerSave?.let { json.put("powerSave", it) }
        micReadyMs?.let { json.put("micReadyMs", it) }
        firstPreviewMs?.let { json.put("firstPreviewMs", it) }
        endpointMs?.let { json.put("endpointMs", it) }
        sttDoneMs?.let { json.put("sttDoneMs", it) }
        requestSentMs?.let { json.put("requestSentMs", it) }
        serverAcceptedMs?.let { json.put("serverAcceptedMs", it) }
        firstDeltaMs?.let { json.put("firstDeltaMs", it) }
        // firstTtsMs is written under the key "firstAudioMs".
        firstTtsMs?.let { json.put("firstAudioMs", it) }
        completedMs?.let { json.put("completedMs", it) }
        errorCode?.let { json.put("error", safe(it)) }
        return json.toString()
    }
    /**
     * Replaces every character other than letters, digits, underscore, dot and hyphen with an
     * underscore, then keeps at most 40 characters, so "gpu model/v2" becomes "gpu_model_v2".
     */
    private fun safe(value: String) = value.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(40)
}
