/*
 * Pairs an HTTP status code with a response body given as a string-keyed map.
 */
package tech.selrarel.sbassist.auth

data class PairingHttpResponse(
    val status: Int,
    val body: Map<String, Any?>,
)
