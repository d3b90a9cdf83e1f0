/*
 * Drops the chat port's pending turn; saveSettings gives it to the origin boundary.
 */
package tech.selrarel.sbassist.config

internal fun AssistantHostViewModel.discardPendingChat() {
    chat.discardPending(null)
}
