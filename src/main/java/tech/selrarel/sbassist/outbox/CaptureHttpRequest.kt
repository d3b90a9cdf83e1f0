/*
 * Holds a request for the transport. Its toString shows only header names and body keys, not their
 * values.
 */
package tech.selrarel.sbassist.outbox

data class CaptureHttpRequest(
    val path: String,
    val headers: Map<String, String>,
    val body: Map<String, Any?>,
) {
    override fun toString(): String = "CaptureHttpRequest(path=$path, headerNames=${headers.keys}, bodyKeys=${body.keys})"
}
