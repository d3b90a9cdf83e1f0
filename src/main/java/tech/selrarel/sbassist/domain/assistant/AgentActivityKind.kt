/*
 * Activity kinds, which decide the optional AgentActivity fields each entry may set.
 */
package tech.selrarel.sbassist.domain.assistant

enum class AgentActivityKind { TOOL, WEB_SEARCH, FILE_CHANGE, SUBAGENT, TODO, USAGE }
