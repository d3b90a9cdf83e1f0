package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.context.AssistContextStore

// Reset the conversations together with the global assist context.
internal fun AssistantHostViewModel.resetConversations() {
    graph.conversations.reset()
    // Runs after the conversation reset, so it is skipped if that reset throws.
    AssistContextStore.global.clear()
}
