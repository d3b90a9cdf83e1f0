/*
 * Holds a started pairing: its id, the code to display, the verifier, the expiry and an optional
 * approval link.
 */
package tech.selrarel.sbassist.auth

data class PairingStart(
    val pairingId: String,
    val displayCode: String,
    val verifier: String,
    val expiresAt: Long,
    val approvalUrl: String? = null,
) {
    /**
     * Hides the code and the verifier, and shows only whether an approval URL is present.
     */
    override fun toString(): String =
        "PairingStart(pairingId=$pairingId, displayCode=<redacted>, verifier=<redacted>, " +
            "expiresAt=$expiresAt, approvalUrl=${approvalUrl?.let { "<validated>" }})"
}
