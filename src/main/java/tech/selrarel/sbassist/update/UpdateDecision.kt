package tech.selrarel.sbassist.update

/**
 * download proceeds only on AVAILABLE.
 */
enum class UpdateDecision {
    CURRENT,
    AVAILABLE,
    UNSUPPORTED_MIGRATION,
    INVALID_SIGNATURE
}
