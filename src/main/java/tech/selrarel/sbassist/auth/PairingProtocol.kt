/*
 * Checks pairing server replies, given as string-keyed maps, and turns them into PairingStart,
 * PairingStatus or MobileCredentials values. Every rejection goes through fail, so the first bad
 * field ends the parse with a PairingProtocolException. For the approved state, parseApproved
 * builds MobileCredentials and sends them through validateCredentials, which can also be called on
 * its own. requiredString and positiveLong are the shared field readers that every parser uses.
 */
package tech.selrarel.sbassist.auth

import java.net.URI

object PairingProtocol {
    private val pairingIdPattern = Regex("^pair_[A-Za-z0-9_-]{1,96}$")
    private val deviceIdPattern = Regex("^dev_[A-Za-z0-9_-]{1,96}$")
    private val codePattern =
        Regex("^[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{8}$")
    private val verifierPattern = Regex("^sbpv1_[A-Za-z0-9_-]{20,128}$")
    /**
     * Group 1 captures the embedded dev_ id, which validateCredentials compares with deviceId.
     */
    private val tokenPattern = Regex("^sbm1_(dev_[A-Za-z0-9_-]{1,96})\\.[A-Za-z0-9_-]{32,128}$")

    fun parseStart(values: Map<String, Any?>): PairingStart {
        val pairingId = values.requiredString("pairingId")
        val code = values.requiredString("code")
        val verifier = values.requiredString("verifier")
        if (!pairingIdPattern.matches(pairingId)) fail("invalid pairingId")
        if (!codePattern.matches(code)) fail("invalid pairing code")
        if (!verifierPattern.matches(verifier)) fail("invalid pairing verifier")
        // Runs after the code and verifier have matched their patterns, because the URL is checked
        // against both of them.
        val approvalUrl = optionalApprovalUrl(values["approvalUrl"], code, verifier)
        return PairingStart(pairingId, code, verifier, values.positiveLong("expiresAt"), approvalUrl)
    }

    /**
     * Maps the state string to a PairingStatus; not_found reads no other field, and an unknown or
     * missing state fails.
     */
    fun parseStatus(values: Map<String, Any?>): PairingStatus =
        when (values.requiredString("state")) {
            "pending" -> PairingStatus.Pending(values.positiveLong("expiresAt"))
            "expired" -> PairingStatus.Expired(values.positiveLong("expiresAt"))
            "not_found" -> PairingStatus.NotFound
            "approved" -> parseApproved(values)
            else -> fail("unknown pairing state")
        }

    /**
     * The token's embedded id must equal deviceId: a token of sbm1_dev_abc followed by a dot and
     * 32 or more characters needs deviceId dev_abc.
     */
    fun validateCredentials(credentials: MobileCredentials) {
        val tokenDeviceId = tokenPattern.matchEntire(credentials.token)?.groupValues?.get(1)
            ?: fail("invalid mobile token")
        if (!deviceIdPattern.matches(credentials.deviceId) || tokenDeviceId != credentials.deviceId) {
            fail("mobile token does not match device")
        }
        // The name must already be trimmed, with single spaces and 1 to 64 characters: "a b"
        // passes, while "a  b" and " a" fail.
        if (
            credentials.deviceName.trim().replace(Regex("\\s+"), " ") != credentials.deviceName ||
            credentials.deviceName.isEmpty() ||
            credentials.deviceName.length > 64
        ) {
            fail("invalid device name")
        }
        if (credentials.createdAt <= 0L) fail("invalid createdAt")
    }

    private fun parseApproved(values: Map<String, Any?>): PairingStatus.Approved {
        val token = values.requiredString("token")
        val device = values["device"] as? Map<*, *> ?: fail("missing device")
        // Keeps only the entries with String keys, so the typed helpers can read the map.
        val deviceMap = device.mapNotNull { (key, value) -> (key as? String)?.let { it to value } }.toMap()
        val credentials = MobileCredentials(
            token = token,
            deviceId = deviceMap.requiredString("id"),
            deviceName = deviceMap.requiredString("name"),
            createdAt = deviceMap.positiveLong("createdAt"),
        )
        validateCredentials(credentials)
        return PairingStatus.Approved(credentials, values.positiveLong("expiresAt"))
    }

    private fun Map<String, Any?>.requiredString(key: String): String {
        val value = this[key] as? String
        // An empty string counts as missing, the same as an absent or non-string value.
        return value?.takeIf { it.isNotEmpty() } ?: fail("missing $key")
    }

    private fun Map<String, Any?>.positiveLong(key: String): Long {
        val number = this[key] as? Number ?: fail("missing $key")
        val double = number.toDouble()
        val long = number.toLong()
        // Rejects NaN, infinities, fractions and values of zero or less: 5.0 gives 5, while 5.5
        // fails because 5.5 != 5.0.
        if (!double.isFinite() || double != long.toDouble() || long <= 0L) fail("invalid $key")
        return long
    }

    private fun optionalApprovalUrl(value: Any?, code: String, verifier: String): String? {
        if (value == null) return null
        val raw = value as? String ?: fail("invalid approvalUrl")
        // Fails when the URL text contains the pairing code or the verifier.
        if (raw.isEmpty() || raw.length > 2048 || raw.contains(code) || raw.contains(verifier)) {
            fail("invalid approvalUrl")
        }
        val uri = try {
            URI(raw)
        } catch (e: Throwable) {
            fail("invalid approvalUrl")
        }
        // Only an absolute https URL with a host and no user info, query or fragment passes.
        if (
            !uri.isAbsolute ||
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.query != null ||
            uri.fragment != null
        ) {
            fail("invalid approvalUrl")
        }
        // Returns the ASCII form, so any non-ASCII characters come back percent-encoded.
        return uri.toASCIIString()
    }

    /**
     * Returns Nothing, so callers can use it after ?: and as a when branch.
     */
    private fun fail(message: String): Nothing = throw PairingProtocolException(message)
}
