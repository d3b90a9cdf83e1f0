/*
 * Suspending wrapper that clears the token store; saveSettings gives it to the origin boundary.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.auth.SecureTokenStore

internal suspend fun clearSecureTokens(
    store: SecureTokenStore,
) = store.clear()
