/*
 * Carries the HTTP status and error code, and puts both into its Swedish message.
 */
package tech.selrarel.sbassist.auth

class PairingApiException(
    val status: Int,
    val code: String,
) : Exception("Parkopplingen misslyckades (HTTP $status, $code)")
