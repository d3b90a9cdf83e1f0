/*
 * Holds a server base URL together with one set of mobile credentials.
 */
package tech.selrarel.sbassist.auth

data class MobileSession(
    val baseUrl: String,
    val credentials: MobileCredentials,
)
