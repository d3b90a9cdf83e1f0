/*
 * Adapts the token store to a no-argument function that clears it.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.auth.SecureTokenStore

internal class PairingTokenClearer(private val store: SecureTokenStore) : () -> Unit {
    override fun invoke() = store.clear()
}
