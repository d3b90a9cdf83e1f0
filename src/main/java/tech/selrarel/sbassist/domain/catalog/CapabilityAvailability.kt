package tech.selrarel.sbassist.domain.catalog

/** Availability in ToolCapabilityRecord. */
public enum class CapabilityAvailability { AVAILABLE, UNAVAILABLE, AUTH_REQUIRED, QUOTA_EXHAUSTED, DEGRADED, UNKNOWN }
