package tech.selrarel.sbassist.domain.catalog

/** Agent provider of a turn, status record or model catalog; UNKNOWN for anything unrecognised. */
public enum class ProviderId { CLAUDE, CODEX, COPILOT, OPENCODE, UNKNOWN }
