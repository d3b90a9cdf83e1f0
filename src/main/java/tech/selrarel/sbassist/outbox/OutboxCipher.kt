/*
 * encrypt turns plaintext bytes into a string envelope kept in the payload column, and decrypt
 * turns that envelope back into bytes that the store zeroes after use.
 */
package tech.selrarel.sbassist.outbox

interface OutboxCipher {
    fun encrypt(plainText: ByteArray): String
    fun decrypt(envelope: String): ByteArray
}
