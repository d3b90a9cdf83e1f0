/*
 * Describes one provider by id, with credential presence, access and a staleness flag.
 */
package tech.selrarel.sbassist.domain.assistant

data class ProviderAvailability(
  val id: String,
  val credentialPresent: Boolean,
  val access: ProviderAccess,
  val stale: Boolean,
)
