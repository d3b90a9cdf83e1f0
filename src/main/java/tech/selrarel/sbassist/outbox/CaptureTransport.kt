/*
 * Provides a single-method seam that executes a capture request and can be given as a lambda.
 */
package tech.selrarel.sbassist.outbox

fun interface CaptureTransport {
    fun execute(request: CaptureHttpRequest): CaptureHttpResponse
}
