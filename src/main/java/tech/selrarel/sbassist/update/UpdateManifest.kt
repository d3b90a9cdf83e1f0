/*
 * Holds a signed release description that parse builds from JSON text. The init block rejects
 * out-of-range fields and any APK URL outside one HTTPS host and path prefix. canonicalBytes gives
 * the fixed text that the signature is checked against. toJson writes the fields plus schema 1,
 * which parse accepts back. Free-text fields are Base64url-encoded in the canonical text, so
 * newlines or colons inside them cannot change its lines.
 */
package tech.selrarel.sbassist.update

import java.net.URI
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    /** Official HTTPS APK URL. The signature covers this URL and every byte-size/SHA-256 below. */
    val apkUrl: String,
    /** Exact APK size in bytes, signed together with the artifact URL. */
    val apkSize: Long,
    /** Lowercase SHA-256 hex digest of the APK. */
    val apkSha256: String,
    /** Minimum installed build that may migrate directly to versionCode. */
    val minSupportedVersionCode: Int,
    /** Bounded release notes, covered by the signature. */
    val releaseNotes: String,
    /** Standard Base64 Ed25519 signature over canonicalBytes(). Empty disables updates. */
    val signature: String,
) {
    init {
        require(versionCode > 0)
        // One to 32 characters, only letters, digits, dot, underscore or hyphen.
        require(versionName.matches(Regex("[0-9A-Za-z._-]{1,32}")))
        // Zero or negative sizes fail, as does anything above 262,144,000 bytes.
        require(apkSize in 1..MAX_APK_BYTES)
        // Uppercase hex fails here; parse lowercases first, but direct construction does not.
        require(apkSha256.matches(Regex("[a-f0-9]{64}")))
        // For example, versionCode 12 with minSupportedVersionCode 13 throws.
        require(minSupportedVersionCode > 0 && minSupportedVersionCode <= versionCode)
        require(releaseNotes.length <= MAX_RELEASE_NOTES)
        requireOfficialUrl(apkUrl)
        // Any Base64 decode error becomes false. The signature must decode to exactly 64 bytes.
        require(signature.isEmpty() || runCatching {
            Base64.getDecoder().decode(signature).size == 64
        }.getOrDefault(false))
    }

    /**
     * Line order, labels and the version tag are fixed, so changing any of them stops every
     * existing signature from verifying. The signature field itself is left out, and each line
     * ends in a single newline.
     */
    fun canonicalBytes(): ByteArray {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return buildString {
            appendLine("sb-assist-update-v1")
            appendLine("versionCode:$versionCode")
            appendLine("versionName:${canonicalBytesEncoded(encoder, versionName)}")
            appendLine("apkUrl:${canonicalBytesEncoded(encoder, apkUrl)}")
            appendLine("apkSize:$apkSize")
            appendLine("apkSha256:$apkSha256")
            appendLine("minSupportedVersionCode:$minSupportedVersionCode")
            appendLine("releaseNotes:${canonicalBytesEncoded(encoder, releaseNotes)}")
        }.toByteArray(Charsets.UTF_8)
    }

    /**
     * URL-safe alphabet without padding, so "a" becomes "YQ".
     */
    private fun canonicalBytesEncoded(encoder: Base64.Encoder, s: String): String =
        encoder.encodeToString(s.toByteArray(Charsets.UTF_8))

    fun toJson(): JSONObject = JSONObject()
        .put("schema", 1)
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("apkUrl", apkUrl)
        .put("apkSize", apkSize)
        .put("apkSha256", apkSha256)
        .put("minSupportedVersionCode", minSupportedVersionCode)
        .put("releaseNotes", releaseNotes)
        .put("signature", signature)

    companion object {
        private const val OFFICIAL_HOST = "downloads.example"
        private const val OFFICIAL_PATH_PREFIX = "/dl-6cc76fe5/"
        private const val MAX_APK_BYTES = 250L * 1024L * 1024L
        private const val MAX_RELEASE_NOTES = 2_000

        // Missing or wrongly typed keys throw JSONException. A schema other than 1 throws
        // IllegalArgumentException, as do any init checks that fail.
        fun parse(raw: String): UpdateManifest {
            val json = JSONObject(raw)
            require(json.getInt("schema") == 1)
            return UpdateManifest(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                apkSize = json.getLong("apkSize"),
                apkSha256 = json.getString("apkSha256").lowercase(Locale.ROOT),
                minSupportedVersionCode = json.getInt("minSupportedVersionCode"),
                releaseNotes = json.getString("releaseNotes"),
                signature = json.getString("signature"),
            )
        }

        // The URL must have no explicit port, even 443, and no user info or fragment. The query is
        // not checked. Malformed text throws from the URI constructor.
        private fun requireOfficialUrl(raw: String) {
            val uri = URI(raw)
            require(
                uri.scheme == "https" &&
                    uri.host == OFFICIAL_HOST &&
                    uri.port == -1 &&
                    uri.rawUserInfo == null &&
                    uri.rawFragment == null,
            )
            // Checks the decoded path.
            require(uri.path.startsWith(OFFICIAL_PATH_PREFIX) && uri.path.endsWith(".apk"))
        }
    }
}
