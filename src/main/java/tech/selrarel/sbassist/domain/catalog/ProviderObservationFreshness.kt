/*
 * Marks whether a provider status observation is fresh, stale or unknown.
 */
package tech.selrarel.sbassist.domain.catalog

public enum class ProviderObservationFreshness { FRESH, STALE, UNKNOWN }
