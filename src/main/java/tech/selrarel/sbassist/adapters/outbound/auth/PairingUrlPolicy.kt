package tech.selrarel.sbassist.adapters.outbound.auth

import java.net.URI
import java.util.Locale

import tech.selrarel.sbassist.auth.PairingStart

/**
 * Validates pairing URLs against the configured server origin: the advertised approval URL
 * and incoming return URLs are accepted only for the same https origin and the expected path.
 */
object PairingUrlPolicy {
    /**
     * Restricts the id before it is embedded in the expected path, keeping it to one plain
     * segment.
     */
    private val pairingId = Regex("^pair_[A-Za-z0-9_-]{1,96}$")

    fun approvalUrl(origin: String, start: PairingStart): String? {
        val advertised = start.approvalUrl ?: return null
        val expected = parseOrigin(origin) ?: return null
        val candidate = parseHttps(advertised) ?: return null
        if (!sameOrigin(expected, candidate)) return null
        if (candidate.rawPath != "/mobile/pair/${start.pairingId}") return null
        return candidate.toASCIIString()
    }

    fun isReturnUrl(origin: String, expectedPairingId: String, candidate: String): Boolean {
        if (!pairingId.matches(expectedPairingId)) return false
        val expected = parseOrigin(origin) ?: return false
        val actual = parseHttps(candidate) ?: return false
        return sameOrigin(expected, actual) && actual.rawPath == "/mobile/pair-return/$expectedPairingId"
    }

    private fun parseOrigin(value: String): URI? {
        val uri = parseHttps(value) ?: return null
        // The configured server may be stored with or without a trailing slash; both mean the
        // same origin. Any other path is rejected.
        if (uri.rawPath !in setOf(null, "", "/")) return null
        return uri
    }

    private fun parseHttps(value: String): URI? {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        // rawPath differing from path means percent escapes such as %2F, so encoded paths never
        // match the expected path.
        if (!uri.isAbsolute || !uri.scheme.equals("https", ignoreCase = true) ||
            uri.host.isNullOrBlank() || uri.userInfo != null || uri.rawQuery != null ||
            uri.rawFragment != null || uri.rawPath != uri.path
        ) return null
        return uri
    }

    private fun sameOrigin(left: URI, right: URI): Boolean =
        left.scheme.equals(right.scheme, ignoreCase = true) &&
            left.host.lowercase(Locale.ROOT) == right.host.lowercase(Locale.ROOT) &&
            effectivePort(left) == effectivePort(right)

    /**
     * A missing port means the https default 443, so host and host:443 compare equal.
     */
    private fun effectivePort(uri: URI): Int = if (uri.port >= 0) uri.port else 443
}
