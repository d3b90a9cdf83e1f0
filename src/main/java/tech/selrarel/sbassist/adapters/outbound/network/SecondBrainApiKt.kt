package tech.selrarel.sbassist.adapters.outbound.network

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads the whole stream, throwing ResponseTooLarge as soon as it holds more than max bytes. */
internal fun readBounded(input: InputStream, max: Int): ByteArray {
    val output = ByteArrayOutputStream(minOf(max, DEFAULT_BUFFER_SIZE))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (output.size() + read > max) throw ResponseTooLarge()
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/** Non-2xx HTTP status to failure kind, after SbClient.classifyHttpStatus; 401 means revoked pairing. */
internal fun Int.toFailure(): ApiFailure = when (this) {
    401 -> ApiFailure.PAIRING_REVOKED
    403 -> ApiFailure.ACCESS_DENIED
    404 -> ApiFailure.NOT_FOUND
    429 -> ApiFailure.QUOTA_EXHAUSTED
    408, 504 -> ApiFailure.TIMEOUT
    else -> ApiFailure.SERVER
}
