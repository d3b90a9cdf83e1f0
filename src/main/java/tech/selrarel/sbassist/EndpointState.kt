package tech.selrarel.sbassist

/**
 * Outcome of one frame fed to [CaptureEndpoint]; every value other than CONTINUE ends the capture.
 */
internal enum class EndpointState { CONTINUE, ENDPOINT, NO_SPEECH, MAX_LENGTH }
