/*
 * Exposes pairing state as a flow and as a synchronous check, with suspending calls to begin or
 * cancel pairing.
 */
package tech.selrarel.sbassist.ports

import kotlinx.coroutines.flow.Flow
import tech.selrarel.sbassist.domain.assistant.PairingState

interface PairingPort {
    fun observeState(): Flow<PairingState>
    fun isPaired(): Boolean
    suspend fun begin()
    suspend fun cancel()
}
