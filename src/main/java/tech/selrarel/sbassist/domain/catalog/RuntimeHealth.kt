/*
 * Runtime health in a provider status record: healthy, unavailable or unknown.
 */
package tech.selrarel.sbassist.domain.catalog

public enum class RuntimeHealth { HEALTHY, UNAVAILABLE, UNKNOWN }
