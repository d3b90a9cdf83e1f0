/*
 * Models pairing as unpaired, awaiting approval (request id, manual code, epoch-millisecond
 * expiry), paired with a device name, or failed.
 */
package tech.selrarel.sbassist.domain.assistant

sealed interface PairingState {
  data object Unpaired : PairingState

  data class WaitingForApproval(
    val requestId: String,
    val manualCode: String,
    val expiresAtEpochMillis: Long,
  ) : PairingState

  data class Paired(
    val deviceName: String,
  ) : PairingState

  data class Failed(
    val reason: PairingFailure,
  ) : PairingState
}
