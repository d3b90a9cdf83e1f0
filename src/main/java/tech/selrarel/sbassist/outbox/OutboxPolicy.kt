/*
 * Turns delivery results into decisions: HTTP statuses into dispositions, statuses and exceptions
 * into short error codes, and attempt numbers into capped exponential delays.
 */
package tech.selrarel.sbassist.outbox

import java.io.IOException
import java.net.SocketTimeoutException

object OutboxPolicy {
    private const val BASE_RETRY_MS = 10_000L
    private const val MAX_RETRY_MS = 21_600_000L

    /**
     * Only 200 and 201 count as delivered; unlisted statuses such as 404 are terminal unless they
     * are 500 or higher.
     */
    fun classifyHttp(status: Int): OutboxDisposition =
        when (status) {
            201, 200 -> OutboxDisposition.DELIVERED
            401, 403 -> OutboxDisposition.AUTH_REQUIRED
            408, 425, 429 -> OutboxDisposition.RETRY
            else ->
                if (status >= 500) OutboxDisposition.RETRY else OutboxDisposition.TERMINAL
        }

    fun httpErrorCode(status: Int): String = "http_${status.coerceIn(0, 999)}"

    /**
     * Timeout is tested first because SocketTimeoutException is itself an IOException.
     */
    fun networkErrorCode(error: Exception): String =
        when (error) {
            is SocketTimeoutException -> "network_timeout"
            is IOException -> "network_io"
            else -> "network_unexpected"
        }

    fun retryDelayMs(attempt: Int): Long {
        // Attempt 3 doubles twice, from 10,000 to 40,000 ms; attempt 13 reaches the 21,600,000 ms
        // cap.
        val completed = (attempt.coerceAtLeast(1) - 1).coerceAtMost(30)
        var delay = BASE_RETRY_MS
        repeat(completed) { delay = (delay * 2).coerceAtMost(MAX_RETRY_MS) }
        return delay
    }
}
