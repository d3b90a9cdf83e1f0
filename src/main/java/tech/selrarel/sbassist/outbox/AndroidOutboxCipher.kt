/*
 * Encrypts outbox payloads with an AES-256 GCM key kept in the Android Keystore under the given
 * alias. Each result is packed as the text envelope "v1:iv:ciphertext" in unpadded URL-safe
 * Base64. Both directions fetch the key lazily and create it on first use, so either call may come
 * first.
 */
package tech.selrarel.sbassist.outbox

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidOutboxCipher(private val alias: String) : OutboxCipher {
    /**
     * The key requires randomized encryption, so the cipher makes the IV at init and it is read
     * back from cipher.iv.
     */
    override fun encrypt(plainText: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(plainText)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return "v1:${encoder.encodeToString(cipher.iv)}:${encoder.encodeToString(encrypted)}"
    }

    override fun decrypt(envelope: String): ByteArray {
        val parts = envelope.split(':')
        if (parts.size != 3 || parts[0] != "v1") throw IllegalArgumentException("invalid outbox envelope")
        val decoder = Base64.getUrlDecoder()
        val iv = decoder.decode(parts[1])
        val encrypted = decoder.decode(parts[2])
        // The IV must be 12 bytes and the ciphertext at least the 16-byte GCM tag. For example, 5
        // plaintext bytes encrypt to 21 bytes, and an empty plaintext to exactly 16.
        if (iv.size != 12 || encrypted.size < 16) throw IllegalArgumentException("invalid outbox envelope")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
        // doFinal throws when the tag does not verify, such as for an altered envelope or a
        // different key.
        return cipher.doFinal(encrypted)
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }
}
