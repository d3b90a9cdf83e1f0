/*
 * Tool groups an AgentActivity may name, and only together with an operation.
 */
package tech.selrarel.sbassist.domain.assistant

enum class AgentToolFamily { TODO, ROTE, KNOWLEDGE_COLLECTOR, OTHER }
