/*
 * Sends a capture request as a JSON POST to baseUrl plus the request path and turns the reply into
 * a status code and a map of top-level JSON fields. Request headers are set after the default
 * Accept and Content-Type headers, so they can override them.
 */
package tech.selrarel.sbassist.outbox

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class HttpCaptureTransport(private val baseUrl: String) : CaptureTransport {
    override fun execute(request: CaptureHttpRequest): CaptureHttpResponse {
        // Trailing slashes are trimmed from baseUrl so that a path starting with "/" gives a
        // single slash.
        val connection = URL(baseUrl.trimEnd('/') + request.path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.doOutput = true
            // The body map is serialized through JSONObject into UTF-8, and its exact size is set
            // for fixed-length streaming.
            val payload = JSONObject(request.body).toString().encodeToByteArray()
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            // Non-2xx replies are read from the error stream, which can be null; the text is then
            // empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A blank reply gives an empty map, while a non-blank reply that is not a JSON object
            // makes JSONObject throw.
            val body = if (text.isBlank()) {
                emptyMap()
            } else {
                val json = JSONObject(text)
                buildMap {
                    // JSON null values become Kotlin nulls
                    json.keys().forEach { key -> put(key, json.opt(key).takeUnless { it == JSONObject.NULL }) }
                }
            }
            return CaptureHttpResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }
}
