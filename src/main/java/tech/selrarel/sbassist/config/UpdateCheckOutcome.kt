/*
 * Runs the update check-and-install and wraps any thrown exception in a failed Result instead of
 * letting it propagate.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.adapters.outbound.update.SignedUpdateResult

internal class UpdateCheckOutcome(private val viewModel: AssistantHostViewModel) {
    suspend operator fun invoke(): Result<SignedUpdateResult> =
        runCatching {
            viewModel.graph.updates.checkAndInstall()
        }
}
