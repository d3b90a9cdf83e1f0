/*
 * Drives the pure reduce function through whole turns. go feeds one event to the current state,
 * checks the exact list of effects and, when given, the next state, then carries that state into
 * the next call. Tests set state directly where they need a starting point. A generation number
 * ties events and effects to one turn: an event with an old generation leaves the state as it is,
 * and starting over moves to a new number with CancelGeneration for the old one.
 */
package tech.selrarel.sbassist.domain.assistant

import org.junit.Assert.assertEquals
import org.junit.Test
import tech.selrarel.sbassist.domain.assistant.AssistantEffect as Fx
import tech.selrarel.sbassist.domain.assistant.AssistantEvent as Ev
import tech.selrarel.sbassist.domain.assistant.AssistantState as St
import tech.selrarel.sbassist.domain.assistant.SpeechPurpose.*
import tech.selrarel.sbassist.domain.assistant.VoiceReviewStage.*
import tech.selrarel.sbassist.domain.context.MobileTurnContext
import tech.selrarel.sbassist.domain.mode.InteractionMode.*
import tech.selrarel.sbassist.domain.mode.InteractionRouter

/** The assistant reducer: the states and effects a turn goes through, as the controller drives them. */
class AssistantReducerTest {
    /**
     * Shared by the go calls, so each test is a sequence in which every step starts from the last.
     */
    private var state: St = St.initial()
    private val op = OperationId.of("mop_1")

    /** Reduces [event]; asserts the effects, and the next state unless [expect] is null. */
    private fun go(event: Ev, expect: St?, vararg effects: Fx) {
        val t = reduce(state, event)
        assertEquals("effects of $event", effects.toList(), t.effects)
        if (expect != null) assertEquals("state after $event", expect, t.state)
        // The state advances even when expect is null, so unchecked steps still feed the next one.
        state = t.state
    }

    private fun text(s: String) = SessionText.of(s)

    @Test
    fun voiceTurnRunsFromStartThroughSpokenConfirmationToSpokenReply() {
        // Start from the initial state opens generation 1 in AUTO.
        go(Ev.Start, St.Preparing(1, AUTO), Fx.PrepareCapture(1))
        go(Ev.Prepared(1), St.Listening(1, AUTO), Fx.BeginCapture(1))
        go(Ev.PartialTranscript(1, "vad är"), St.Listening(1, AUTO, text("vad är")))
        // Generation 0 is stale, so the partial is dropped with no effect.
        go(Ev.PartialTranscript(0, "stale"), St.Listening(1, AUTO, text("vad är")))
        go(Ev.EndpointReached(1), St.Recognizing(1, AUTO, lastPartial = text("vad är")), Fx.FinalizeRecognition(1))
        go(Ev.RecognitionSourceSelected(1, RecognitionSource.SECOND_BRAIN_SERVER),
            St.Recognizing(1, AUTO, text("vad är"), RecognitionSource.SECOND_BRAIN_SERVER))

        val review = St.Review(1, AUTO, text("vad är klockan"), InteractionRouter.route(AUTO, "vad är klockan"))
        // The final transcript is trimmed and routed, and the reducer speaks a read-back for
        // confirmation instead of sending.
        go(Ev.FinalTranscript(1, " vad är klockan "), review.copy(voiceStage = READING_CONFIRMATION),
            Fx.StartSpeech(1, text("Du sa: vad är klockan. Vill du skicka?"), TURN_CONFIRMATION))
        go(Ev.Commit(1, op), review.copy(voiceStage = READING_CONFIRMATION)) // not while the read-back is spoken
        go(Ev.SpeechCompleted(1, purpose = TURN_CONFIRMATION), review.copy(voiceStage = PREPARING_CONFIRMATION),
            Fx.PrepareCapture(1))
        go(Ev.Prepared(1), review.copy(voiceStage = LISTENING_CONFIRMATION), Fx.BeginCapture(1))
        go(Ev.PartialTranscript(1, "ja"),
            review.copy(voiceStage = LISTENING_CONFIRMATION, confirmationPartial = text("ja")))
        go(Ev.EndpointReached(1), review.copy(voiceStage = RECOGNIZING_CONFIRMATION, confirmationPartial = text("ja")),
            Fx.FinalizeRecognition(1))
        // A spoken yes marks the review CONFIRMED but emits nothing; the send waits for Commit.
        go(Ev.FinalTranscript(1, "Ja, skicka!"), review.copy(voiceStage = CONFIRMED))

        val turn = PendingTurn(review.transcript, review.route, op)
        go(Ev.Commit(1, op), St.Sending(1, AUTO, turn), Fx.SendInteractive(1, turn))
        go(Ev.ServerAccepted(1), St.Sending(1, AUTO, turn, serverAccepted = true))
        // StreamSpeech carries all the text so far, so the next delta gives "Hej där", not just
        // the new part.
        go(Ev.ReplyDelta(1, "Hej", reset = false, speak = true), null, Fx.StreamSpeech(1, text("Hej"), false))
        go(Ev.ReplyDelta(1, " där", reset = false, speak = true),
            St.Sending(1, AUTO, turn, text("Hej där"), serverAccepted = true, speechStreaming = true),
            Fx.StreamSpeech(1, text("Hej där"), false))
        // An empty final reply keeps the streamed text, and StartSpeech is issued for the whole
        // reply.
        go(Ev.ReplyCompleted(1, "", speak = true), St.Speaking(1, AUTO, turn, text("Hej där")),
            Fx.StartSpeech(1, text("Hej där")))
        // SpeechCompleted with no purpose given ends the turn.
        go(Ev.SpeechCompleted(1), St.Completed(1, AUTO, turn, text("Hej där")))
    }

    @Test
    fun typedReviewIsReroutedByEditAndACaptureGoesToTheOutbox() {
        val context = MobileTurnContext(emptyList())
        // The shared text lands in mode ASK while the expected route is built from "x", so the
        // assertion relies on an explicit ASK route not depending on its text.
        state = St.Idle(3, CAPTURE)
        // A shared text opens a manual review in a new generation, and is never a capture.
        go(Ev.SharedReview("  vad är detta ", context),
            St.Review(4, ASK, text("vad är detta"), InteractionRouter.route(ASK, "x"), context), Fx.CancelGeneration(3))
        val review = St.Review(5, AUTO, text("x"), InteractionRouter.route(AUTO, "x"))
        state = review
        // A blank edit leaves the review unchanged.
        go(Ev.ReviewEdited(5, "   "), review)
        val note = text("Notera att köpa mjölk")
        val edited = review.copy(transcript = note, route = InteractionRouter.route(AUTO, note.value))
        go(Ev.ReviewEdited(5, " Notera att köpa mjölk "), edited) // rerouted by its prefix
        // Selecting AUTO again keeps the capture route that the prefix gave.
        go(Ev.ReviewRouteSelected(5, AUTO), edited)
        val manual = edited.copy(route = InteractionRouter.route(CAPTURE, note.value))
        // An explicit CAPTURE changes only the route; the state's mode stays AUTO.
        go(Ev.ReviewRouteSelected(5, CAPTURE), manual)
        val turn = PendingTurn(note, manual.route, op)
        go(Ev.Commit(5, op), St.CommittingCapture(5, AUTO, turn), Fx.StoreCapture(5, turn))
        go(Ev.Cancel, St.CommittingCapture(5, AUTO, turn)) // a capture being stored is not dropped
        // A stored capture with another operation id is ignored.
        go(Ev.CaptureStored(5, OperationId.of("mop_other")), St.CommittingCapture(5, AUTO, turn))
        go(Ev.CaptureStored(5, op), St.Queued(5, AUTO, turn), Fx.ScheduleOutbox(op))
    }

    @Test
    fun failuresRetryAndDiscard() {
        val route = InteractionRouter.route(ASK, "q")
        val turn = PendingTurn(text("q"), route, op)
        state = St.Sending(2, AUTO, turn)
        go(Ev.Failure(2, "server_error", true, FailureCategory.SERVER),
            St.Failed(2, AUTO, "server_error", FailureCategory.SERVER, true, turn))
        // Retry before the server has accepted the turn sends it again.
        go(Ev.Retry, St.Sending(2, AUTO, turn), Fx.SendInteractive(2, turn))
        go(Ev.ServerAccepted(2), null)
        // Losing the network after acceptance keeps the accepted flag as the last field, which
        // decides the recovery that follows.
        go(Ev.NetworkLost(2), St.Failed(2, AUTO, "network_lost", FailureCategory.NETWORK, true, turn, true))
        // A turn the server accepted is recovered, not sent again.
        go(Ev.Retry, St.Sending(2, AUTO, turn, serverAccepted = true), Fx.RecoverInteractive(2, turn))
        go(Ev.PairingRequired(2),
            St.Failed(2, AUTO, "pairing_required", FailureCategory.PAIRING_REQUIRED, true, turn))
        // Discarding opens generation 3, cancels generation 2 and drops the pending operation.
        go(Ev.DiscardPending, St.Idle(3, AUTO), Fx.CancelGeneration(2), Fx.DiscardPending(op))

        // Nothing heard: a failure without a turn, which Retry cannot resend.
        state = St.Recognizing(4, AUTO)
        val noSpeech = St.Failed(4, AUTO, "no_speech", FailureCategory.NO_SPEECH, true, null)
        // A blank final transcript becomes a no_speech failure with no turn.
        go(Ev.FinalTranscript(4, "  "), noSpeech)
        go(Ev.Retry, noSpeech)

        // Answers to the read-back: "nej" listens again, gibberish and silence ask again, a
        // recognition error falls back to manual review, "avsluta" ends the session.
        val heard = St.Review(4, AUTO, text("q"), route, voiceStage = RECOGNIZING_CONFIRMATION)
        state = heard
        // "nej" first speaks the listening cue, then capture starts again.
        go(Ev.FinalTranscript(4, "nej"), heard.copy(voiceStage = READING_RESTART),
            Fx.StartSpeech(4, text("Lyssnar."), LISTENING_CUE))
        // A new generation starts listening only after the cue has been spoken.
        go(Ev.SpeechCompleted(4, purpose = LISTENING_CUE), St.Preparing(5, AUTO),
            Fx.CancelGeneration(4), Fx.PrepareCapture(5))
        state = heard
        go(Ev.FinalTranscript(4, "kanske"), heard.copy(voiceStage = READING_RETRY),
            Fx.StartSpeech(4, text("Säg ja för att skicka, nej för att ta om eller avsluta."), CONFIRMATION_RETRY))
        // After the retry prompt, it listens again in the same generation.
        go(Ev.SpeechCompleted(4, purpose = CONFIRMATION_RETRY), heard.copy(voiceStage = PREPARING_CONFIRMATION),
            Fx.PrepareCapture(4))
        // A no_speech failure while preparing the confirmation capture asks again, with a
        // different prompt.
        go(Ev.Failure(4, "no_speech", recoverable = true), heard.copy(voiceStage = READING_RETRY),
            Fx.StartSpeech(4, text("Jag hörde inte. Säg ja, nej eller avsluta."), CONFIRMATION_RETRY))
        state = heard
        // stt_failed falls back to manual review without speaking.
        go(Ev.Failure(4, "stt_failed", recoverable = true), heard.copy(voiceStage = MANUAL))
        state = heard
        go(Ev.FinalTranscript(4, "avsluta"), St.Ending(4, AUTO), Fx.StartSpeech(4, text("Avbryter."), SESSION_END))
        go(Ev.SpeechCompleted(4, purpose = ASSISTANT_REPLY), St.Ending(4, AUTO)) // only its own farewell ends it
        // The farewell that ends the session cancels generation 4 and leaves generation 5 idle.
        go(Ev.SpeechCompleted(4, purpose = SESSION_END), St.Idle(5, AUTO), Fx.CancelGeneration(4), Fx.EndSession)
    }

    @Test
    fun bargeInNewConversationDeviceConfirmationAndResume() {
        val turn = PendingTurn(text("ring"), InteractionRouter.route(ACT, "ring"), op)
        val speaking = St.Speaking(6, AUTO, turn, text("svar"))
        state = speaking
        // Barge-in during a reply stops speech, cancels generation 6 and prepares capture in 7.
        go(Ev.BargeIn, St.Preparing(7, AUTO), Fx.StopSpeech, Fx.CancelGeneration(6), Fx.PrepareCapture(7))
        go(Ev.BargeIn, St.Preparing(7, AUTO)) // nothing is spoken now
        state = speaking
        // A follow-up after the reply does the same, but emits no StopSpeech.
        go(Ev.SpeechCompleted(6, followUp = true), St.Preparing(7, AUTO), Fx.CancelGeneration(6), Fx.PrepareCapture(7))
        state = speaking
        // From Speaking, a new conversation discards with a null operation id, not the turn's op.
        go(Ev.NewConversation, St.Idle(7, AUTO), Fx.StopSpeech, Fx.CancelGeneration(6), Fx.DiscardPending(null))

        val sending = St.Sending(8, AUTO, turn)
        // The confirmation state wraps the sending state it returns to once the action is
        // resolved.
        val confirming = St.ConfirmingDeviceAction(sending, "call_1", text("Ring Anna?"))
        state = sending
        val ask = Ev.DeviceConfirmationRequested(8, "call_1", "Ring Anna?")
        go(ask, confirming, Fx.ShowDeviceConfirmation(8, "call_1", text("Ring Anna?")))
        go(Ev.DeviceConfirmationResolved(8, "call_2", approved = true), confirming) // another action's answer
        go(Ev.DeviceConfirmationResolved(8, "call_1", approved = true), sending, Fx.ReportDeviceConfirmation("call_1", true))
        go(ask, confirming, Fx.ShowDeviceConfirmation(8, "call_1", text("Ring Anna?")))
        // Cancel while a device action waits reports that action as declined, then cancels and
        // discards.
        go(Ev.Cancel, St.Idle(9, AUTO),
            Fx.ReportDeviceConfirmation("call_1", false), Fx.CancelGeneration(8), Fx.DiscardPending(op))

        // Resuming from Idle(9) opens generation 10 in ACT, the turn's routed mode. It recovers
        // the turn as accepted instead of sending it again.
        val resumed = St.Sending(10, ACT, turn, serverAccepted = true)
        go(Ev.ResumePending(turn), resumed, Fx.CancelGeneration(9), Fx.RecoverInteractive(10, turn))
        go(Ev.ResumePending(turn), resumed) // the active turn is not restarted
    }
}
