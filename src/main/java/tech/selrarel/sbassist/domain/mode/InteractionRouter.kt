/*
 * Picks the interaction mode for a spoken transcript. A mode the user chose is kept as is; under
 * AUTO, Swedish phrase prefixes at the start select capture or act, and anything else is treated
 * as a question with fallback confidence.
 */
package tech.selrarel.sbassist.domain.mode

object InteractionRouter {
    private val capturePrefix = Regex(
        """^(?:notera att|anteckna att|kom ihåg att|spara (?:detta|det här)|lägg (?:detta )?i inkorgen(?: att)?)\b""",
    )
    private val actionPrefix = Regex(
        """^(?:ring|skicka (?:ett )?sms till|sätt (?:ett )?(?:alarm|larm)|starta en timer|navigera till|öppna|spela(?: upp)?)\b""",
    )

    fun route(selected: InteractionMode, transcript: String): InteractionRoute {
        // A non-AUTO selection is returned with EXPLICIT confidence, without looking at the
        // transcript.
        if (selected != InteractionMode.AUTO) return InteractionRoute(selected, RouteConfidence.EXPLICIT, "explicit")
        // Trimming, lowercasing and collapsing whitespace let the start-anchored prefixes match
        // input such as "  Notera   att mjölk".
        val normalized = transcript.trim().lowercase().replace(Regex("\\s+"), " ")
        return when {
            capturePrefix.containsMatchIn(normalized) -> InteractionRoute(
                InteractionMode.CAPTURE,
                RouteConfidence.HIGH,
                "capture_prefix",
            )
            actionPrefix.containsMatchIn(normalized) -> InteractionRoute(
                InteractionMode.ACT,
                RouteConfidence.HIGH,
                "action_prefix",
            )
            else -> InteractionRoute(InteractionMode.ASK, RouteConfidence.FALLBACK, "ask_fallback")
        }
    }
}
