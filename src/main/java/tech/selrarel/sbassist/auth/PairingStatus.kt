/*
 * Models the four results of a pairing check; only Approved carries credentials.
 */
package tech.selrarel.sbassist.auth

sealed interface PairingStatus {
    data class Pending(val expiresAt: Long) : PairingStatus
    data class Approved(
        val credentials: MobileCredentials,
        val expiresAt: Long
    ) : PairingStatus

    data class Expired(val expiresAt: Long) : PairingStatus
    data object NotFound : PairingStatus
}
