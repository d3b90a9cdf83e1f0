package tech.selrarel.sbassist.adapters.outbound.device

internal suspend fun authorizeSensitiveAction(
    confirm: suspend () -> Boolean,
    ensureUnlocked: suspend () -> Boolean,
): SensitiveActionAuthorization {
    // Unlock is asked only after approval; a denial returns DENIED without checking the lock.
    if (!confirm()) return SensitiveActionAuthorization.DENIED
    return if (ensureUnlocked()) {
        SensitiveActionAuthorization.AUTHORIZED
    } else {
        SensitiveActionAuthorization.LOCKED
    }
}
