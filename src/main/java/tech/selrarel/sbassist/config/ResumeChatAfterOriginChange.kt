/*
 * Suspending wrapper that resumes the chat port; saveSettings gives it to the origin boundary.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.adapters.outbound.AndroidChatPort

internal suspend fun resumeChatAfterOriginChange(
    port: AndroidChatPort,
) = port.resumeAfterOriginChange()
