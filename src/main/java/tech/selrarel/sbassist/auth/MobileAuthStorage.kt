/*
 * Defines the preference key names and key sets for the stored mobile identity, plus the helpers
 * that turn a server address into a canonical https origin and rewrite the legacy official origin
 * to the current one.
 */
package tech.selrarel.sbassist.auth

import java.net.URI

const val OFFICIAL_SERVER_ORIGIN = "https://server.example"

internal const val DEFAULT_PREFS_NAME = "sbassist"
private const val LEGACY_OFFICIAL_SERVER_ORIGIN = "https://legacy.server.example"

internal const val MOBILE_AUTH_VERSION = 1
internal const val DEFAULT_KEY_ALIAS = "sbassist.mobile.auth.v1"

const val MOBILE_AUTH_VERSION_KEY = "mobileAuthVersion"
const val MOBILE_BASE_URL_KEY = "mobileBaseUrl"
const val MOBILE_TOKEN_CIPHERTEXT_KEY = "mobileTokenCiphertext"
const val MOBILE_DEVICE_ID_KEY = "mobileDeviceId"
const val MOBILE_DEVICE_NAME_KEY = "mobileDeviceName"
const val MOBILE_DEVICE_CREATED_AT_KEY = "mobileDeviceCreatedAt"

/**
 * These keys, together with LEGACY_SECRET_KEYS, are the full set that SecureTokenStore.clear
 * removes.
 */
internal val MOBILE_KEYS = setOf(
    MOBILE_AUTH_VERSION_KEY,
    MOBILE_BASE_URL_KEY,
    MOBILE_DEVICE_ID_KEY,
    MOBILE_DEVICE_NAME_KEY,
    MOBILE_DEVICE_CREATED_AT_KEY,
    MOBILE_TOKEN_CIPHERTEXT_KEY
)
internal val LEGACY_SECRET_KEYS = setOf("sbEmail", "sbPassword", "sbCookie")

/**
 * Matches the exact string only, so callers normalize first: casing or a trailing slash would
 * otherwise slip past.
 */
fun migrateOfficialServerOrigin(origin: String): String =
    if (origin == LEGACY_OFFICIAL_SERVER_ORIGIN) OFFICIAL_SERVER_ORIGIN else origin

fun normalizeHttpsOrigin(value: String): String {
    val uri = URI(value.trim())
    // A relative input has a null scheme, which compares false here and is rejected.
    require(uri.scheme.equals("https", ignoreCase = true)) {
        "Serveradressen måste använda https."
    }
    val host = requireNotNull(uri.host?.takeIf { it.isNotBlank() }) {
        "Serveradressen saknar värdnamn."
    }
    require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) {
        "Serveradressen måste vara en ren https-origin."
    }
    require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") {
        "Serveradressen får inte innehålla en sökväg."
    }
    // -1 means no port was given, and the rebuilt origin then omits it.
    require(uri.port == -1 || uri.port in 1..65535) { "Ogiltig serverport." }
    return URI("https", null, host.lowercase(), uri.port, null, null, null).toASCIIString()
}
