/*
 * Holds a transport's status code and response body as a map.
 */
package tech.selrarel.sbassist.outbox

data class CaptureHttpResponse(val status: Int, val body: Map<String, Any?>)
