/*
 * Enumerates four provider access values used by ProviderAvailability, including UNKNOWN.
 */
package tech.selrarel.sbassist.domain.assistant

enum class ProviderAccess {
  UNKNOWN,
  AVAILABLE,
  DENIED,
  EXHAUSTED,
}
