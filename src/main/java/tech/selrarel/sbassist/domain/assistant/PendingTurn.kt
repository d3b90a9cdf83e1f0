/*
 * Bundles a transcript, its route, a validated OperationId and optional turn context, which
 * defaults to null.
 */
package tech.selrarel.sbassist.domain.assistant

import tech.selrarel.sbassist.domain.context.MobileTurnContext
import tech.selrarel.sbassist.domain.mode.InteractionRoute

data class PendingTurn(
  val transcript: SessionText,
  val route: InteractionRoute,
  val operationId: OperationId,
  val context: MobileTurnContext? = null,
)
