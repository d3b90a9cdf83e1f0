/*
 * Checks the Swedish text helpers directly: classifyConfirmationIntent and isSessionStopCommand on
 * spoken answers, and InteractionRouter.route on transcripts with and without an explicit mode.
 */
package tech.selrarel.sbassist.domain.assistant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.domain.mode.InteractionRouter
import tech.selrarel.sbassist.domain.mode.RouteConfidence

/** The spoken yes/no/stop answer and the Swedish prefix routing a transcript rests on. */
class ConfirmationAndRoutingTest {
    @Test
    fun spokenAnswersAreClassifiedStopThenRejectionThenConfirmation() {
        // The expected precedence is stop, then rejection, then confirmation, so "skicka inte"
        // holds the send word yet reads as RETRY.
        val cases = mapOf(
            "Ja, skicka!" to ConfirmationIntent.SEND,
            "OK." to ConfirmationIntent.SEND,
            "kör på" to ConfirmationIntent.SEND,
            "skicka inte" to ConfirmationIntent.RETRY,
            "Nej tack" to ConfirmationIntent.RETRY,
            "ta om" to ConfirmationIntent.RETRY,
            "jag är klar" to ConfirmationIntent.STOP,
            "nu sluta" to ConfirmationIntent.STOP,
            "hejda\u030A" to ConfirmationIntent.STOP, // decomposed å
            "inget" to ConfirmationIntent.UNKNOWN, // "ne" only as a whole word
            "jajamänsan" to ConfirmationIntent.UNKNOWN,
            "?! " to ConfirmationIntent.UNKNOWN,
            "" to ConfirmationIntent.UNKNOWN,
        )
        // The spoken text is the assertion message, so a failing assertion names its case.
        cases.forEach { (said, intent) -> assertEquals(said, intent, classifyConfirmationIntent(said)) }
        // Case, padding and punctuation are ignored, but the whole utterance must be a stop
        // phrase, which is why "stopp nu" is not one.
        assertTrue(isSessionStopCommand(" Stopp! "))
        assertTrue(isSessionStopCommand("Tack, det räcker så."))
        assertFalse(isSessionStopCommand("stopp nu"))
        assertFalse(isSessionStopCommand("vad är klockan"))
    }

    @Test
    fun transcriptsAreRoutedByTheirSwedishPrefix() {
        // The mode defaults to AUTO, so the prefix decides unless a test passes a mode.
        fun route(text: String, mode: InteractionMode = InteractionMode.AUTO) = InteractionRouter.route(mode, text)
        assertEquals(InteractionMode.CAPTURE, route("Notera att köpa mjölk").mode)
        assertEquals("capture_prefix", route("  Kom   ihåg att ringa").rule)
        assertEquals(InteractionMode.CAPTURE, route("notera att ring mamma").mode) // capture wins
        assertEquals(InteractionMode.ACT, route("Ring mamma").mode)
        assertEquals(InteractionMode.ACT, route("skicka ett sms till Anna").mode)
        assertEquals(InteractionMode.ACT, route("Öppna kartan").mode)
        assertEquals(RouteConfidence.HIGH, route("spela upp musik").confidence)
        // "ringer" does not count as the "ring" prefix, so routing falls back to ASK.
        val fallback = route("ringer du mig?")
        assertEquals(InteractionMode.ASK, fallback.mode)
        assertEquals(RouteConfidence.FALLBACK, fallback.confidence)
        // An explicit mode overrides the ACT prefix and is marked EXPLICIT.
        val explicit = route("ring mamma", InteractionMode.ASK)
        assertEquals(InteractionMode.ASK, explicit.mode)
        assertEquals(RouteConfidence.EXPLICIT, explicit.confidence)
    }
}
