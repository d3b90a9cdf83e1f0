package tech.selrarel.sbassist.domain.history

/** Tool projection. Provider, connector, generation and runtime details are absent. */
enum class HistoryTool { TODO, ROTE, KNOWLEDGE_COLLECTOR, WEB_SEARCH, FILES, SUBAGENT, PHONE, OTHER }
