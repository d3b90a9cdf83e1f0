package tech.selrarel.sbassist.adapters.outbound.device

/** Require an unlocked device before dialing. */
internal suspend fun DeviceActions.Bridge.ensureCallUnlocked(): Boolean =
    ensureSensitiveActionUnlocked()
