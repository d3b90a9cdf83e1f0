package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.domain.assistant.AssistantEvent

// Start a new conversation, require the controller to become idle, then
// quiesce the chat port before the origin changes.
internal suspend fun AssistantHostViewModel.drainForOriginChange() {
    controller.dispatch(AssistantEvent.NewConversation)
    // check throws when awaitIdle returns false, so the chat port is not quiesced.
    check(controller.awaitIdle()) { "assistant boundary did not drain" }
    chat.quiesceForOriginChange()
}
