/*
 * Sends authenticated GET and POST requests to /api/ paths on the session's server and returns
 * parsed JSON, an open SSE response or WAV bytes. Each call builds its request through request(),
 * which validates the path and adds the bearer headers, then goes through checkedResponse(), which
 * turns transport exceptions and non-2xx statuses into SecondBrainApiException. Bodies are read
 * under a byte cap with readBounded, and bodies that are too large, unparsable or of the wrong
 * type become PROTOCOL failures. The origin and auth headers are fixed at construction, so one
 * instance serves one session.
 */
package tech.selrarel.sbassist.adapters.outbound.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.URI
import org.json.JSONException
import org.json.JSONObject
import tech.selrarel.sbassist.auth.MobileBearerAuthentication
import tech.selrarel.sbassist.auth.MobileSession
import tech.selrarel.sbassist.auth.normalizeHttpsOrigin

class SecondBrainApi(
    session: MobileSession,
    private val transport: SecondBrainHttpTransport = UrlConnectionSecondBrainTransport(),
    private val maxJsonBytes: Int = DEFAULT_MAX_JSON_BYTES,
) {
    private val origin = normalizeHttpsOrigin(session.baseUrl)
    /**
     * Headers are computed once here and reused for every request this instance makes.
     */
    private val authHeaders = MobileBearerAuthentication(session.credentials).headers()

    init {
        // The JSON cap can be lowered but never raised above 16 MiB; zero or a negative value
        // fails construction.
        require(maxJsonBytes in 1..ABSOLUTE_MAX_RESPONSE_BYTES)
    }

    fun getJson(pathAndQuery: String): JSONObject = executeJson(request("GET", pathAndQuery))

    fun postJson(pathAndQuery: String, body: JSONObject): JSONObject {
        val encoded = body.toString().toByteArray(Charsets.UTF_8)
        return executeJson(request("POST", pathAndQuery, encoded, "application/json; charset=utf-8"))
    }

    /**
     * The caller owns the returned response and must close it; only the status is checked, and the
     * stream is neither read nor bounded here.
     */
    fun openSse(pathAndQuery: String, body: JSONObject): SecondBrainHttpResponse {
        val encoded = body.toString().toByteArray(Charsets.UTF_8)
        return checkedResponse(request("POST", pathAndQuery, encoded, "application/json; charset=utf-8",
            accept = "text/event-stream"))
    }

    @Throws(IOException::class, SecondBrainApiException::class)
    fun postWav(pathAndQuery: String, body: JSONObject): ByteArray {
        val encoded = body.toString().toByteArray(Charsets.UTF_8)
        return checkedResponse(request("POST", pathAndQuery, encoded, "application/json; charset=utf-8",
            accept = "audio/wav")).use { response ->
                val contentType = response.headers.entries
                    .firstOrNull { it.key.equals("content-type", ignoreCase = true) }
                    ?.value?.firstOrNull()?.lowercase()
                // The first value of a case-insensitively matched header is used; a missing
                // Content-Type also fails, because null != true.
                if (contentType?.startsWith("audio/wav") != true) {
                    throw SecondBrainApiException(ApiFailure.PROTOCOL, response.status)
                }
                response.headers.entries
                    .firstOrNull { it.key.equals("content-length", ignoreCase = true) }
                    ?.value?.firstOrNull()?.toLongOrNull()?.let {
                        // A declared length outside 1..25 MiB fails early; a missing or
                        // non-numeric Content-Length skips this check, and readBounded still
                        // enforces the cap.
                        if (it !in 1L..MAX_WAV_BYTES.toLong()) {
                            throw SecondBrainApiException(ApiFailure.PROTOCOL, response.status)
                        }
                    }
                val bytes = try {
                    readBounded(response.body, MAX_WAV_BYTES)
                } catch (error: ResponseTooLarge) {
                    throw SecondBrainApiException(ApiFailure.PROTOCOL, response.status)
                }
                // Require a RIFF/WAVE header before handing the audio out.
                if (bytes.size < 12 || String(bytes.copyOfRange(0, 4), Charsets.US_ASCII) != "RIFF" ||
                    String(bytes.copyOfRange(8, 12), Charsets.US_ASCII) != "WAVE"
                ) {
                    // Rejected audio is zeroed before throwing, so the buffer keeps none of the
                    // received data.
                    bytes.fill(0)
                    throw SecondBrainApiException(ApiFailure.PROTOCOL, response.status)
                }
                bytes
            }
    }

    /**
     * The raw bytes are zeroed in finally whether parsing succeeds or fails, leaving only the
     * decoded String and JSONObject.
     */
    private fun executeJson(request: SecondBrainHttpRequest): JSONObject =
        checkedResponse(request).use { response ->
            val bytes = try {
                readBounded(response.body, maxJsonBytes)
            } catch (error: ResponseTooLarge) {
                throw SecondBrainApiException(ApiFailure.PROTOCOL, response.status)
            }
            try {
                // A top-level JSON array or scalar throws JSONException here and so becomes
                // PROTOCOL.
                JSONObject(String(bytes, Charsets.UTF_8))
            } catch (error: JSONException) {
                throw SecondBrainApiException(ApiFailure.PROTOCOL, response.status)
            } finally {
                bytes.fill(0)
            }
        }

    private fun checkedResponse(request: SecondBrainHttpRequest): SecondBrainHttpResponse {
        // Catch order matters: a timeout must be caught before the generic Exception branch, and a
        // SecondBrainApiException from the transport is rethrown as it is instead of being wrapped
        // as NETWORK.
        val response = try {
            transport.execute(request)
        } catch (error: SocketTimeoutException) {
            throw SecondBrainApiException(ApiFailure.TIMEOUT, cause = error)
        } catch (error: SecondBrainApiException) {
            throw error
        } catch (error: Exception) {
            throw SecondBrainApiException(ApiFailure.NETWORK, cause = error)
        }
        if (response.status !in 200..299) {
            // Closed here because the caller never receives a failing response; the status alone
            // picks the failure, for example 429 gives QUOTA_EXHAUSTED.
            response.close()
            throw SecondBrainApiException(response.status.toFailure(), response.status)
        }
        return response
    }

    private fun request(
        method: String, pathAndQuery: String, body: ByteArray? = null,
        contentType: String? = null, accept: String = "application/json",
    ): SecondBrainHttpRequest {
        require(method == "GET" || method == "POST")
        val path = validateApiPath(pathAndQuery)
        val headers = buildMap {
            putAll(authHeaders)
            put("Accept", accept)
            put("Cache-Control", "no-store")
            if (contentType != null) put("Content-Type", contentType)
        }
        // The validated path is passed on its own as well as joined to the origin in the full URL.
        return SecondBrainHttpRequest(method, "$origin$path", path, headers, body)
    }

    companion object {
        private const val ABSOLUTE_MAX_RESPONSE_BYTES = 16 * 1024 * 1024
        private const val MAX_WAV_BYTES = 25 * 1024 * 1024
        private const val DEFAULT_MAX_JSON_BYTES = ABSOLUTE_MAX_RESPONSE_BYTES

        /** Accepts only relative paths under /api/ without traversal, encoded dots or backslashes. */
        private fun validateApiPath(value: String): String {
            // CR and LF are refused outright, before any URI parsing.
            require(value.startsWith("/api/") && value.none { it == '\r' || it == '\n' })
            val uri = URI(value)
            require(!uri.isAbsolute && uri.rawAuthority == null && uri.rawFragment == null)
            val path = requireNotNull(uri.rawPath)
            // These checks run on the raw, still-encoded path, so %2e and %5c are caught in any
            // letter case.
            require(path.startsWith("/api/") && !path.lowercase().contains("%2e") &&
                !path.lowercase().contains("%5c") && '\\' !in path)
            require(path.split('/').none { it == "." || it == ".." || it.equals("%2e", ignoreCase = true) })
            // If normalize() would change the path at all, the value is refused, which catches
            // dot-segment forms the earlier tests miss.
            require(uri.normalize().rawPath == path)
            // The original string, query included, is returned unchanged.
            return value
        }
    }
}

/** Reads the whole stream, throwing ResponseTooLarge as soon as it holds more than max bytes. */
internal fun readBounded(input: InputStream, max: Int): ByteArray {
    // Initial capacity is bounded by max, so small limits allocate little, and the output grows as
    // data arrives.
    val output = ByteArrayOutputStream(minOf(max, DEFAULT_BUFFER_SIZE))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before writing, so exactly max bytes is allowed: with max 10, reads of 8 then 2
        // pass, while 8 then 3 throw.
        if (output.size() + read > max) throw ResponseTooLarge()
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/** Non-2xx HTTP status to failure kind, after SbClient.classifyHttpStatus; 401 means revoked pairing. */
internal fun Int.toFailure(): ApiFailure = when (this) {
    // A 401 counts as a revoked pairing, not a passing auth error; 408 and 504 both count as
    // timeouts, and any other status reaching here, 5xx or another 4xx, is SERVER.
    401 -> ApiFailure.PAIRING_REVOKED
    403 -> ApiFailure.ACCESS_DENIED
    404 -> ApiFailure.NOT_FOUND
    429 -> ApiFailure.QUOTA_EXHAUSTED
    408, 504 -> ApiFailure.TIMEOUT
    else -> ApiFailure.SERVER
}
