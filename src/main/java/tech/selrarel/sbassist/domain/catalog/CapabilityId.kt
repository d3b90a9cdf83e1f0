package tech.selrarel.sbassist.domain.catalog

/** Capability in ToolCapabilityRecord; OTHER for any capability without its own value. */
public enum class CapabilityId { PHONE_ACTIONS, TODO, ROTE, KNOWLEDGE_COLLECTOR, OTHER }
