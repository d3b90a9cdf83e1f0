/*
 * Enumerates ten failure categories, from NO_SPEECH through DEVICE, plus UNKNOWN.
 */
package tech.selrarel.sbassist.domain.assistant

enum class FailureCategory {
  NO_SPEECH,
  PAIRING_REQUIRED,
  PAIRING_REVOKED,
  ENTITLEMENT,
  QUOTA,
  TIMEOUT,
  NETWORK,
  SERVER,
  DEVICE,
  UNKNOWN,
}
