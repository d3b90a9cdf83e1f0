/*
 * Checks a manifest's Ed25519 signature against one public key and then ranks the manifest against
 * the installed build. It also checks downloaded APK bytes or files against the signed size and
 * SHA-256. verifyArtifact does not check the signature, so its result relies on the manifest
 * having passed verify.
 */
package tech.selrarel.sbassist.update

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class UpdateVerifier(publicKeyBase64: String) {
    /**
     * Expects Base64 of an X.509-encoded key. A malformed key throws here, when the object is
     * built.
     */
    private val publicKey: PublicKey = KeyFactory.getInstance("Ed25519").generatePublic(
        X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))
    )

    /**
     * Exceptions from decoding or from the signature engine give false.
     */
    fun verify(manifest: UpdateManifest): Boolean = runCatching {
        if (manifest.signature.isBlank()) return false
        Signature.getInstance("Ed25519").run {
            initVerify(publicKey)
            update(manifest.canonicalBytes())
            verify(Base64.getDecoder().decode(manifest.signature))
        }
    }.getOrDefault(false)

    /**
     * The signature is checked first, so an unverified manifest is never reported as CURRENT. With
     * versionCode 12 and minSupportedVersionCode 11, installed build 10 gives
     * UNSUPPORTED_MIGRATION, 11 gives AVAILABLE and 12 gives CURRENT.
     */
    fun decision(manifest: UpdateManifest, currentVersionCode: Int): UpdateDecision = when {
        !verify(manifest) -> UpdateDecision.INVALID_SIGNATURE
        manifest.versionCode <= currentVersionCode -> UpdateDecision.CURRENT
        currentVersionCode < manifest.minSupportedVersionCode -> UpdateDecision.UNSUPPORTED_MIGRATION
        else -> UpdateDecision.AVAILABLE
    }

    companion object {
        fun verifyArtifact(bytes: ByteArray, manifest: UpdateManifest): Boolean {
            if (bytes.size.toLong() != manifest.apkSize) return false
            return sha256(bytes).equals(manifest.apkSha256, ignoreCase = true)
        }

        fun verifyArtifact(file: File, manifest: UpdateManifest): Boolean {
            // A directory or a missing file fails before any hashing.
            if (!file.isFile || file.length() != manifest.apkSize) return false
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return toHex(digest.digest()).equals(manifest.apkSha256, ignoreCase = true)
        }

        private fun sha256(bytes: ByteArray): String =
            toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

        private fun toHex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it) }
    }
}
