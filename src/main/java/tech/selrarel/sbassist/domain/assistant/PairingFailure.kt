/*
 * Enumerates five pairing failure reasons, carried by PairingState.Failed.
 */
package tech.selrarel.sbassist.domain.assistant

enum class PairingFailure {
  EXPIRED,
  DENIED,
  NETWORK,
  INVALID_RESPONSE,
  SERVER,
}
