/*
 * Encrypts tokens with AES-GCM under an Android Keystore key found by alias, which is created on
 * first use, and packs the iv and ciphertext into one base64url text envelope. encrypt and decrypt
 * both go through getOrCreateKey, so they share the key. After reset deletes it, the next call
 * generates a new key, and envelopes made earlier then fail the GCM tag check.
 */
package tech.selrarel.sbassist.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES/GCM token cipher whose key is kept in the Android Keystore. */
internal class AndroidKeystoreTokenCipher(private val alias: String) : TokenCipher {
    override fun encrypt(plainText: ByteArray): String {
        // No iv is passed, so the Keystore picks a random one, as setRandomizedEncryptionRequired
        // demands; it is read back from cipher.iv below.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        val encrypted = cipher.doFinal(plainText)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // ':' is not in the base64url alphabet, so decrypt can split on it unambiguously.
        return "$ENVELOPE_PREFIX${encoder.encodeToString(cipher.iv)}:${encoder.encodeToString(encrypted)}"
    }

    override fun decrypt(envelope: String): ByteArray {
        // Reads what encrypt writes: ENVELOPE_PREFIX, the iv, ':' and the ciphertext.
        val parts = envelope.removePrefix(ENVELOPE_PREFIX).split(':')
        require(envelope.startsWith(ENVELOPE_PREFIX) && parts.size == 2) { "invalid encrypted token envelope" }
        val decoder = Base64.getUrlDecoder()
        val iv = decoder.decode(parts[0])
        val encrypted = decoder.decode(parts[1])
        // GCM uses a 12-byte iv, and the ciphertext carries the 16-byte (128-bit) tag, so it has
        // at least 16 bytes even for empty plaintext.
        require(iv.size == 12 && encrypted.size >= 16) { "invalid encrypted token envelope" }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(TAG_BITS, iv))
        }
        // Throws if the envelope was altered or was made under a different key.
        return cipher.doFinal(encrypted)
    }

    override fun reset() {
        keyStore().deleteEntry(alias)
    }

    private fun getOrCreateKey(): SecretKey {
        val store = keyStore()
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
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

    /**
     * The Keystore must be loaded before entries can be read or deleted.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
        const val ENVELOPE_PREFIX = ""
    }
}
