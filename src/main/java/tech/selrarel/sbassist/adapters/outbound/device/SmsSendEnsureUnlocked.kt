package tech.selrarel.sbassist.adapters.outbound.device

/** Require an unlocked device before sending. */
internal suspend fun DeviceActions.Bridge.ensureSmsSendUnlocked(): Boolean =
    ensureSensitiveActionUnlocked()
