package tech.selrarel.sbassist

/**
 * Only autoSend decides. True gives SEND, false gives REVIEW, and endpointMs plays no part.
 */
internal fun nextAfterDictation(config: VoiceFlowConfig): AfterDictation =
    if (config.autoSend) AfterDictation.SEND else AfterDictation.REVIEW

/** Action kinds that need confirmation on the device. */
internal fun requiresDeviceConfirmation(kind: String): Boolean =
    kind == "call" || kind == "sms_send"
