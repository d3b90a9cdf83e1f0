package tech.selrarel.sbassist

/**
 * Resolved speech-to-text route.
 */
enum class SttRoute { LOCAL, SERVER, GOOGLE, UNAVAILABLE }
