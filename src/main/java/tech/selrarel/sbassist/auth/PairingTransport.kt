/*
 * Sends one pairing HTTP request and returns its response.
 */
package tech.selrarel.sbassist.auth

interface PairingTransport {
    fun execute(request: PairingHttpRequest): PairingHttpResponse
}
