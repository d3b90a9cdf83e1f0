/*
 * Builds the Bearer Authorization header from credentials validated at construction; toString
 * hides the token.
 */
package tech.selrarel.sbassist.auth

class MobileBearerAuthentication(credentials: MobileCredentials) {
    private val token = credentials.token

    init {
        PairingProtocol.validateCredentials(credentials)
    }

    fun headers(): Map<String, String> = mapOf("Authorization" to "Bearer $token")

    override fun toString(): String = "MobileBearerAuthentication(token=<redacted>)"
}
