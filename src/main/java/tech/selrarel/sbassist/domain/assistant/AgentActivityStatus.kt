/*
 * Status an AgentActivity may report, and only when it is TOOL or SUBAGENT.
 */
package tech.selrarel.sbassist.domain.assistant

enum class AgentActivityStatus { RUNNING, DONE, FAILED }
