package tech.selrarel.sbassist

/**
 * What follows a finished dictation: send it at once or open it for review.
 */
internal enum class AfterDictation { SEND, REVIEW }
