/*
 * Posts a capture draft to the mobile captures endpoint through a replaceable transport. It sends
 * bearer headers from the session plus the draft's operation id as Idempotency-Key.
 */
package tech.selrarel.sbassist.outbox

import tech.selrarel.sbassist.auth.MobileBearerAuthentication
import tech.selrarel.sbassist.auth.MobileSession

class CaptureApiClient(
    private val session: MobileSession,
    private val transport: CaptureTransport = HttpCaptureTransport(session.baseUrl),
) {
    private val authentication = MobileBearerAuthentication(session.credentials)

    fun deliver(draft: CaptureDraft): CaptureHttpResponse = transport.execute(
        CaptureHttpRequest(
            path = "/api/mobile/captures",
            headers = authentication.headers() + mapOf("Idempotency-Key" to draft.operationId.value),
            body = mapOf("text" to draft.text.value),
        ),
    )
}
