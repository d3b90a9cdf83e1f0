/*
 * Wraps a credential sink so that reads and writes pass through only for one server origin, and
 * only while the captured generation is still current. Otherwise lookups return null and saves are
 * silently dropped.
 */
package tech.selrarel.sbassist.adapters.outbound.auth

import tech.selrarel.sbassist.auth.MobileCredentials

internal class GenerationScopedPairingCredentialSink(
    private val delegate: PairingCredentialSink,
    private val origin: String,
    private val generation: Long,
    private val currentGeneration: () -> Long,
) : PairingCredentialSink {
    override fun currentDeviceName(serverOrigin: String): String? =
        if (accepts(serverOrigin)) delegate.currentDeviceName(serverOrigin) else null

    override fun save(serverOrigin: String, credentials: MobileCredentials) {
        if (accepts(serverOrigin)) delegate.save(serverOrigin, credentials)
    }

    /**
     * For example, a sink built with generation 3 stops accepting once currentGeneration() returns
     * 4.
     */
    private fun accepts(serverOrigin: String): Boolean =
        serverOrigin == origin && currentGeneration() == generation
}
