/*
 * Holds the agent provider, an optional model and effort, and a phone-actions flag.
 */
package tech.selrarel.sbassist.adapters.outbound

data class SessionAgentConfig(
    val provider: String,
    val model: String?,
    val effort: String?,
    val phoneActionsAvailable: Boolean = false,
)
