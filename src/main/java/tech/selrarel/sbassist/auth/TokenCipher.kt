/*
 * Turns token bytes into a string envelope and back; reset is a no-op by default.
 */
package tech.selrarel.sbassist.auth

internal interface TokenCipher {
    fun encrypt(plainText: ByteArray): String
    fun decrypt(envelope: String): ByteArray
    fun reset() {}
}
