package tech.selrarel.sbassist.domain.assistant

/**
 * UNKNOWN is returned for blank input or when no phrase matches.
 */
enum class ConfirmationIntent { SEND, RETRY, STOP, UNKNOWN }
