package tech.selrarel.sbassist.ports

/**
 * This is a fun interface, so a lambda can implement it, as the AssistantPorts default does.
 */
fun interface SessionLifecyclePort {
    /** Ends the current session. */
    fun endSession()
}
