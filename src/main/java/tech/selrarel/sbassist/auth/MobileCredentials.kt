/*
 * Holds a paired device's token and identity; toString replaces the token so printing it never
 * shows the secret.
 */
package tech.selrarel.sbassist.auth

data class MobileCredentials(
    val token: String,
    val deviceId: String,
    val deviceName: String,
    val createdAt: Long,
) {
    override fun toString(): String =
        "MobileCredentials(token=<redacted>, deviceId=$deviceId, deviceName=$deviceName, createdAt=$createdAt)"
}
