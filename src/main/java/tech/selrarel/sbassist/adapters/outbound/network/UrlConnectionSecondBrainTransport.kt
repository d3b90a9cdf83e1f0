/*
 * Performs one HTTP exchange over HttpURLConnection and returns the status, the headers with
 * lowercased names, and a body stream. After a response is returned, the connection stays open
 * until the caller closes the body or invokes cancel, and both of these disconnect it.
 */
package tech.selrarel.sbassist.adapters.outbound.network

import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/** Minimal HttpURLConnection adapter; the client owns every SBA-specific header and body. */
internal class UrlConnectionSecondBrainTransport : SecondBrainHttpTransport {
    override fun execute(request: SecondBrainHttpRequest): SecondBrainHttpResponse {
        val connection = (URL(request.url).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = request.method
            // A 3xx status is returned to the caller as-is.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            val accept = request.headers["Accept"]
            // Event streams and audio responses get longer read timeouts than plain requests.
            connection.readTimeout = when (accept) {
                "text/event-stream" -> 45_000
                "audio/wav" -> 60_000
                else -> 30_000
            }
            request.headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // errorStream may be null, and then an empty stream is substituted.
            val source = if (status in 200..299) connection.inputStream else connection.errorStream
            val owned = object : FilterInputStream(source ?: ByteArrayInputStream(ByteArray(0))) {
                override fun close() {
                    super.close()
                    connection.disconnect()
                }
            }
            val headers = linkedMapOf<String, List<String>>()
            // The status line appears under a null key and is dropped.
            connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values }
            return SecondBrainHttpResponse(
                status = status,
                headers = headers.mapKeys { it.key.lowercase(Locale.ROOT) },
                body = owned,
                cancel = { connection.disconnect() }
            )
        } catch (error: Exception) {
            // No response exists yet to release the connection, so it is disconnected here.
            connection.disconnect()
            throw error
        }
    }
}
