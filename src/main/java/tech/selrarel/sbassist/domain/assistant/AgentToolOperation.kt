/*
 * Action a tool performed, set on TOOL activities together with a family.
 */
package tech.selrarel.sbassist.domain.assistant

enum class AgentToolOperation { READ, SEARCH, CREATE, UPDATE, DELETE, COMPLETE, OTHER }
