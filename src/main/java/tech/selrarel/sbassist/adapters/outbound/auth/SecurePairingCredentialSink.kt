/*
 * Backs the pairing credential sink with the secure token store, which holds a single record tied
 * to a base URL.
 */
package tech.selrarel.sbassist.adapters.outbound.auth

import tech.selrarel.sbassist.auth.MobileCredentials
import tech.selrarel.sbassist.auth.SecureTokenStore

/** Reads and writes pairing credentials in the secure token store. */
class SecurePairingCredentialSink(private val store: SecureTokenStore) : PairingCredentialSink {
    /**
     * Gives null when nothing is stored or the stored base URL differs, so another origin's
     * credentials read as unpaired.
     */
    override fun currentDeviceName(serverOrigin: String): String? =
        store.load()?.takeIf { it.baseUrl == serverOrigin }?.credentials?.deviceName

    override fun save(serverOrigin: String, credentials: MobileCredentials) {
        store.save(serverOrigin, credentials)
    }
}
