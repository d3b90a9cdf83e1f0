/*
 * Immutable UI record for one agent activity; detail defaults to null.
 */
package tech.selrarel.sbassist.presentation

data class AgentActivityUi(
    val id: String,
    val label: String,
    val status: String,
    val detail: String? = null
)
