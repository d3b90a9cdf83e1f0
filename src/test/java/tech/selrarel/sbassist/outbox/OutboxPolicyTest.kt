package tech.selrarel.sbassist.outbox

import java.io.IOException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Test
import tech.selrarel.sbassist.outbox.OutboxDisposition.AUTH_REQUIRED
import tech.selrarel.sbassist.outbox.OutboxDisposition.DELIVERED
import tech.selrarel.sbassist.outbox.OutboxDisposition.RETRY
import tech.selrarel.sbassist.outbox.OutboxDisposition.TERMINAL

/** How the outbox worker treats a capture delivery's answer. */
class OutboxPolicyTest {
    @Test
    fun deliveryAnswersAreDeliveredRetriedSentToPairingOrBlocked() {
        mapOf(
            200 to DELIVERED, 201 to DELIVERED, 204 to TERMINAL, 302 to TERMINAL,
            401 to AUTH_REQUIRED, 403 to AUTH_REQUIRED,
            408 to RETRY, 425 to RETRY, 429 to RETRY, 500 to RETRY, 503 to RETRY,
            400 to TERMINAL, 404 to TERMINAL, 409 to TERMINAL, 422 to TERMINAL,
        ).forEach { (status, disposition) -> assertEquals("$status", disposition, OutboxPolicy.classifyHttp(status)) }
        assertEquals(listOf("http_503", "http_999", "http_0"), listOf(503, 1200, -1).map(OutboxPolicy::httpErrorCode))
        assertEquals(listOf("network_timeout", "network_io", "network_unexpected"),
            listOf(SocketTimeoutException(), IOException(), IllegalStateException()).map(OutboxPolicy::networkErrorCode))
    }
}
