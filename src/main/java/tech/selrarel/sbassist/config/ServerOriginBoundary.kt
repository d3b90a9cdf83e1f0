/*
 * Resets session state when the server origin changes: prepare returns false if the origins are
 * equal (both null included), otherwise runs the four teardown steps in order and returns true.
 */
package tech.selrarel.sbassist.config

class ServerOriginBoundary(
    private val cancelInteractive: suspend () -> Unit,
    private val discardPending: suspend () -> Unit,
    private val resetConversation: suspend () -> Unit,
    private val clearCredentials: suspend () -> Unit,
    private val recoverAfterFailure: suspend () -> Unit = {},
) {
    suspend fun prepare(currentOrigin: String?, targetOrigin: String?): Boolean {
        if (currentOrigin == targetOrigin) return false
        try {
            cancelInteractive()
            discardPending()
            resetConversation()
            clearCredentials()
        } catch (error: Throwable) {
            // A failing step skips the later ones; recovery runs before the error is rethrown.
            recoverAfterFailure()
            throw error
        }
        return true
    }
}
