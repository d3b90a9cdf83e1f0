/*
 * Performs one pairing HTTP exchange and turns the JSON reply into plain Kotlin maps and lists. It
 * sets the method, timeouts and headers. A body map is sent as fixed-length UTF-8 JSON. Whatever
 * the status, the response is read and the connection is released.
 */
package tech.selrarel.sbassist.auth

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class HttpPairingTransport(private val baseUrl: String) : PairingTransport {
    override fun execute(request: PairingHttpRequest): PairingHttpResponse {
        val url = URL(baseUrl.trim().trimEnd(*charArrayOf()) + request.path)
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = request.method
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                request.headers.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            request.body?.let { body ->
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                // The body map is serialized through JSONObject before its byte count is taken.
                val bytes = JSONObject(body).toString().toByteArray(Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // Non-2xx replies come from errorStream, which may be null; that yields an empty body
            // map.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A blank reply yields an empty map, while non-JSON text throws from JSONObject.
            PairingHttpResponse(status, if (text.isNullOrBlank()) emptyMap() else valueMap(JSONObject(text)))
        } finally {
            connection.disconnect()
        }
    }

    private fun valueMap(json: JSONObject): Map<String, Any?> = buildMap {
        json.keys().forEach { name -> put(name, valueFor(json.opt(name))) }
    }

    /**
     * Recurses so nested values become maps and lists, e.g. {"a":[1,null]} becomes mapOf("a" to
     * listOf(1, null)).
     */
    private fun valueFor(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> valueMap(value)
        is JSONArray -> (0 until value.length()).map { valueFor(value.opt(it)) }
        else -> value
    }
}
