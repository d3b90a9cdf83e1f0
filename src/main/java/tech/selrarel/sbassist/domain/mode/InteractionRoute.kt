/*
 * Records which mode a transcript was routed to, how surely, and by which rule.
 */
package tech.selrarel.sbassist.domain.mode

data class InteractionRoute(
    val mode: InteractionMode,
    val confidence: RouteConfidence,
    val rule: String,
)
