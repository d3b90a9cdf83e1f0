/*
 * Describes one pairing HTTP call as a method, a path, optional headers and a map body.
 */
package tech.selrarel.sbassist.auth

data class PairingHttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String> = emptyMap(),
    val body: Map<String, Any?>? = null,
) {
    /**
     * Prints header names and body keys but none of their values.
     */
    override fun toString(): String =
        "PairingHttpRequest(method=$method, path=$path, headers=${headers.keys}, bodyKeys=${body?.keys})"
}
