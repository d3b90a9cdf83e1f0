/*
 * Feeds decoded JSON maps to PairingProtocol.parseStart and parseStatus. Each test checks one
 * valid answer of each kind, then a list of altered copies that must each throw
 * PairingProtocolException.
 */
package tech.selrarel.sbassist.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** What the pairing start and status answers must hold before the app trusts them. */
class PairingProtocolTest {
    private val verifier = "sbpv1_" + "v".repeat(24)
    /**
     * expiresAt is the Double 1.7E12, a form a JSON number can decode to. parseStart returns it as
     * the Long 1_700_000_000_000, while the cases below refuse 1.5 and a numeric string.
     */
    private val start = mapOf<String, Any?>(
        "pairingId" to "pair_abc", "code" to "ABCD2345", "verifier" to verifier, "expiresAt" to 1.7E12,
    )
    /**
     * After its prefix the token names dev_1, the same id as the device map; a token naming dev_2
     * is refused below.
     */
    private val token = "sbm1_dev_1." + "t".repeat(32)
    private val device = mapOf("id" to "dev_1", "name" to "Pixel 9", "createdAt" to 1_000L)

    private fun rejects(block: () -> Unit) = assertThrows(PairingProtocolException::class.java) { block() }

    @Test
    fun startIsParsedAndBadStartsAreRejected() {
        assertEquals(PairingStart("pair_abc", "ABCD2345", verifier, 1_700_000_000_000L),
            PairingProtocol.parseStart(start))
        // An https approvalUrl whose path holds the pairingId is kept as given.
        assertEquals("https://srv.test/mobile/pair/pair_abc",
            PairingProtocol.parseStart(start + ("approvalUrl" to "https://srv.test/mobile/pair/pair_abc")).approvalUrl)
        // Refused: a missing id or one holding a slash, a code with a digit outside the code
        // alphabet, a short verifier, and approvalUrls that use http, carry a query, hold the code
        // or are not strings.
        listOf(
            start - "pairingId",
            start + ("pairingId" to "pair_a/b"),
            start + ("code" to "ABCD1234"), // 1 is not in the code alphabet
            start + ("verifier" to "sbpv1_short"),
            start + ("expiresAt" to 1.5),
            start + ("expiresAt" to "1700000000000"),
            start + ("approvalUrl" to "http://srv.test/p"),
            start + ("approvalUrl" to "https://srv.test/p?x=1"),
            start + ("approvalUrl" to "https://srv.test/p/ABCD2345"),
            start + ("approvalUrl" to 5),
        ).forEach { rejects { PairingProtocol.parseStart(it) } }
    }

    @Test
    fun statusIsParsedAndApprovedCredentialsMustMatchTheirToken() {
        // A whole Int expiresAt is accepted here, alongside the Double in the start map.
        assertEquals(PairingStatus.Pending(5), PairingProtocol.parseStatus(mapOf("state" to "pending", "expiresAt" to 5)))
        assertEquals(PairingStatus.Expired(5), PairingProtocol.parseStatus(mapOf("state" to "expired", "expiresAt" to 5)))
        assertEquals(PairingStatus.NotFound, PairingProtocol.parseStatus(mapOf("state" to "not_found")))
        val approved = mapOf("state" to "approved", "token" to token, "device" to device, "expiresAt" to 9)
        assertEquals(PairingStatus.Approved(MobileCredentials(token, "dev_1", "Pixel 9", 1_000L), 9),
            PairingProtocol.parseStatus(approved))
        // Refused: an unknown state, pending without expiresAt, approved without a device, a token
        // for dev_2, a name with extra spaces, and a createdAt of 0.
        listOf(
            mapOf("state" to "done"),
            mapOf("state" to "pending"),
            approved - "device",
            approved + ("token" to "sbm1_dev_2." + "t".repeat(32)),
            approved + ("device" to device + ("name" to " Pixel  9")),
            approved + ("device" to device + ("createdAt" to 0)),
        ).forEach { rejects { PairingProtocol.parseStatus(it) } }
    }
}
