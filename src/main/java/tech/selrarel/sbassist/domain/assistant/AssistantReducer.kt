/*
 * Runs the assistant session as a pure state machine: reduce takes the current AssistantState and
 * one AssistantEvent and returns an AssistantTransition holding the next state and a list of
 * AssistantEffect values for the caller to carry out. A voice turn goes Preparing, Listening,
 * Recognizing, then Review with a spoken read-back and a spoken yes/no answer. It then goes either
 * CommittingCapture and Queued, or Sending (possibly through ConfirmingDeviceAction) and then
 * Speaking or Completed. Every state carries a generation number; starting over, cancelling or
 * barging in moves to generation + 1 and emits CancelGeneration for the old one. Helpers only copy
 * states and describe effects, and some place StopSpeech first in the list on purpose.
 */
package tech.selrarel.sbassist.domain.assistant

import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.domain.mode.InteractionRouter
import tech.selrarel.sbassist.domain.mode.RouteConfidence

/**
 * Two guards run before dispatch: the generation check, then the CommittingCapture lock. Only
 * after both does the event get routed by type. Any event that does not apply to the current state
 * returns AssistantTransition built from the unchanged state alone.
 */
fun reduce(state: AssistantState, event: AssistantEvent): AssistantTransition {
  // Events scoped to another generation are stale and ignored.
  if (event is AssistantEvent.Scoped && event.generation != state.generation) {
    return AssistantTransition(state)
  }
  // While a capture is being stored, events that would replace or abandon the turn are swallowed.
  // This lets the StoreCapture already issued finish, so CaptureStored can move the turn to
  // Queued. Failure and CaptureStored still pass through.
  if (state is AssistantState.CommittingCapture && endsCommittedCapture(event)) {
    return AssistantTransition(state)
  }
  return when (event) {
    AssistantEvent.Start -> start(state)
    AssistantEvent.StopListening -> stopListening(state)
    AssistantEvent.Cancel -> cancel(state)
    AssistantEvent.NewConversation -> newConversation(state)
    AssistantEvent.DiscardPending -> discardPending(state)
    AssistantEvent.Retry -> retry(state)
    AssistantEvent.BargeIn -> bargeIn(state)
    is AssistantEvent.ModeSelected -> selectMode(state, event.mode)
    is AssistantEvent.SharedReview -> sharedReview(state, event)
    is AssistantEvent.ResumePending -> resumePending(state, event.turn)
    is AssistantEvent.ContextSelected -> if (state is AssistantState.Review) AssistantTransition(state.copy(context = event.context)) else AssistantTransition(state)
    is AssistantEvent.Prepared ->
      if (state is AssistantState.Preparing) {
        // Preparation is done, so listening starts in the same generation and capture is
        // requested.
        AssistantTransition(
          state = AssistantState.Listening(state.generation, state.selectedMode),
          effects = listOf(AssistantEffect.BeginCapture(state.generation)),
        )
      } else if (state is AssistantState.Review) {
        // In Review, Prepared only matters while the answer to the spoken confirmation is being
        // set up. It begins capture of that answer and clears any stale confirmation partial.
        if (state.voiceStage == VoiceReviewStage.PREPARING_CONFIRMATION) {
          AssistantTransition(
            state = state.copy(
              voiceStage = VoiceReviewStage.LISTENING_CONFIRMATION,
              confirmationPartial = SessionText.EMPTY,
            ),
            effects = listOf(AssistantEffect.BeginCapture(state.generation)),
          )
        } else {
          AssistantTransition(state)
        }
      } else {
        AssistantTransition(state)
      }
    is AssistantEvent.PartialTranscript -> if (state is AssistantState.Listening) {
      // Each partial replaces the previous one rather than being appended.
      AssistantTransition(state.copy(partial = event.text))
    } else if (
      state is AssistantState.Review &&
      state.voiceStage == VoiceReviewStage.LISTENING_CONFIRMATION
    ) {
      // Partials heard during voice confirmation go to confirmationPartial, leaving the reviewed
      // transcript untouched.
      AssistantTransition(state.copy(confirmationPartial = event.text))
    } else {
      AssistantTransition(state)
    }
    is AssistantEvent.EndpointReached ->
      if (state is AssistantState.Listening) {
        // The last partial is kept as lastPartial while FinalizeRecognition asks for the final
        // text, which arrives as FinalTranscript.
        AssistantTransition(
          state = AssistantState.Recognizing(
            generation = state.generation,
            selectedMode = state.selectedMode,
            lastPartial = state.partial,
          ),
          effects = listOf(AssistantEffect.FinalizeRecognition(state.generation)),
        )
      } else if (
        state is AssistantState.Review &&
        state.voiceStage == VoiceReviewStage.LISTENING_CONFIRMATION
      ) {
        // Same step for the confirmation answer. The resulting FinalTranscript is read as a
        // yes/no/stop answer by finalTranscript.
        AssistantTransition(
          state = state.copy(
            voiceStage = VoiceReviewStage.RECOGNIZING_CONFIRMATION,
          ),
          effects = listOf(AssistantEffect.FinalizeRecognition(state.generation)),
        )
      } else {
        AssistantTransition(state)
      }
    is AssistantEvent.RecognitionSourceSelected -> if (state is AssistantState.Recognizing) {
      // The recognition source is recorded only while recognizing and is dropped in every other
      // state.
      AssistantTransition(state.copy(source = event.source))
    } else {
      AssistantTransition(state)
    }
    is AssistantEvent.FinalTranscript -> finalTranscript(state, event.text)
    is AssistantEvent.ReviewEdited -> editReview(state, event.text)
    is AssistantEvent.ReviewRouteSelected -> selectReviewRoute(state, event.mode)
    is AssistantEvent.Commit -> commit(state, event.operationId)
    is AssistantEvent.CaptureStored -> captureStored(state, event.operationId)
    is AssistantEvent.ServerAccepted ->
      if (state is AssistantState.Sending) {
        // Only a plain Sending state records acceptance; the flag inside a ConfirmingDeviceAction
        // wrapper is not touched here.
        AssistantTransition(
          state.copy(serverAccepted = true),
        )
      } else {
        AssistantTransition(state)
      }
    is AssistantEvent.ReplyDelta -> replyDelta(state, event)
    is AssistantEvent.ReplyCompleted -> replyCompleted(state, event)
    is AssistantEvent.ActivityObserved -> activityObserved(state, event.activity)
    is AssistantEvent.DeviceConfirmationRequested -> requestDeviceConfirmation(state, event)
    is AssistantEvent.DeviceConfirmationResolved -> resolveDeviceConfirmation(state, event)
    is AssistantEvent.SpeechCompleted -> speechCompleted(state, event)
    is AssistantEvent.NetworkLost -> networkLost(state)
    is AssistantEvent.PairingRequired -> pairingRequired(state)
    is AssistantEvent.Failure -> confirmationFailure(state, event)
  }
}

/**
 * Handles every Failure event. Outside Review's three voice-confirmation stages it falls back to
 * fail, which moves to Failed. Inside those stages a failure keeps the Review: no speech triggers
 * a spoken reprompt in READING_RETRY, and any other failure drops to MANUAL so the user confirms
 * by hand.
 */
private fun confirmationFailure(
  state: AssistantState,
  event: AssistantEvent.Failure,
): AssistantTransition {
  val confirmationState = state as? AssistantState.Review ?: return fail(state, event.code, event.category, event.recoverable)
  if (confirmationState.voiceStage !in setOf(
      VoiceReviewStage.PREPARING_CONFIRMATION,
      VoiceReviewStage.LISTENING_CONFIRMATION,
      VoiceReviewStage.RECOGNIZING_CONFIRMATION,
    )
  ) {
    return fail(state, event.code, event.category, event.recoverable)
  }
  // Either the code string or the category is enough to count as no speech. When the reprompt's
  // CONFIRMATION_RETRY speech completes, speechCompleted prepares capture again.
  if (event.code == "no_speech" || event.category == FailureCategory.NO_SPEECH) {
    return AssistantTransition(
      confirmationState.copy(voiceStage = VoiceReviewStage.READING_RETRY, confirmationPartial = SessionText.EMPTY),
      listOf(AssistantEffect.StartSpeech(confirmationState.generation, SessionText.of("Jag hörde inte. Säg ja, nej eller avsluta."), SpeechPurpose.CONFIRMATION_RETRY)),
    )
  }
  return AssistantTransition(
    confirmationState.copy(voiceStage = VoiceReviewStage.MANUAL, confirmationPartial = SessionText.EMPTY),
  )
}

/**
 * Lists the events the CommittingCapture guard in reduce ignores. StopListening, Retry,
 * ModeSelected and the other events are not listed and reach their handlers as usual.
 */
private fun endsCommittedCapture(event: AssistantEvent): Boolean =
  event == AssistantEvent.Start ||
    event == AssistantEvent.Cancel ||
    event == AssistantEvent.NewConversation ||
    event == AssistantEvent.DiscardPending ||
    event == AssistantEvent.BargeIn ||
    event is AssistantEvent.SharedReview ||
    event is AssistantEvent.ResumePending

/**
 * Only asks for an endpoint and keeps the state. The move to Recognizing, or to
 * RECOGNIZING_CONFIRMATION, happens when EndpointReached arrives.
 */
private fun stopListening(state: AssistantState): AssistantTransition =
  when {
    state is AssistantState.Listening ->
      AssistantTransition(state, listOf(AssistantEffect.RequestEndpoint(state.generation)))
    state is AssistantState.Review && state.voiceStage == VoiceReviewStage.LISTENING_CONFIRMATION ->
      AssistantTransition(state, listOf(AssistantEffect.RequestEndpoint(state.generation)))
    else -> AssistantTransition(state)
  }

/**
 * A manual edit ends any voice confirmation in progress and re-routes the new text. A blank edit
 * is ignored, so the transcript never becomes empty through this path.
 */
private fun editReview(
  state: AssistantState,
  text: SessionText,
): AssistantTransition {
  val review = state as? AssistantState.Review ?: return AssistantTransition(state)
  val corrected = text.value.trim()
  if (corrected.isEmpty()) return AssistantTransition(state)
  val transcript = SessionText.of(corrected)
  // If the user chose AUTO but the router had found an explicit mode, that mode is pinned for
  // re-routing. Example: AUTO with route mode ACT at EXPLICIT confidence routes the edited text as
  // ACT. The pinned mode only feeds the router, and the review's selectedMode field keeps its old
  // value.
  val selectedMode =
    if (
      review.selectedMode == InteractionMode.AUTO &&
      review.route.confidence == RouteConfidence.EXPLICIT
    ) {
      review.route.mode
    } else {
      review.selectedMode
    }
  return AssistantTransition(
    review.copy(
      transcript = transcript,
      route = InteractionRouter.route(selectedMode, transcript.value),
      voiceStage = VoiceReviewStage.MANUAL,
      confirmationPartial = SessionText.EMPTY,
    ),
    effects = if (review.voiceStage == VoiceReviewStage.MANUAL) {
      emptyList()
    } else {
      listOf(AssistantEffect.StopSpeech, AssistantEffect.CancelGeneration(review.generation))
    },
  )
}

private fun selectReviewRoute(
  state: AssistantState,
  mode: InteractionMode,
): AssistantTransition {
  // Only Review can be re-routed here, and AUTO is rejected. An explicit mode re-routes the
  // current transcript but leaves selectedMode unchanged.
  val review = state as? AssistantState.Review ?: return AssistantTransition(state)
  if (mode == InteractionMode.AUTO) return AssistantTransition(state)
  return AssistantTransition(
    review.copy(route = InteractionRouter.route(mode, review.transcript.value)),
  )
}

/**
 * Opens Review straight from shared text in generation + 1, skipping capture and recognition, and
 * carries the event's context into the review. Blank text leaves the state unchanged.
 */
private fun sharedReview(
  state: AssistantState,
  event: AssistantEvent.SharedReview,
): AssistantTransition {
  val transcript = event.text.value.trim()
  if (transcript.isEmpty()) return AssistantTransition(state)
  val generation = state.generation + 1
  val selectedMode =
    if (state.selectedMode == InteractionMode.CAPTURE) {
      InteractionMode.ASK
    } else {
      state.selectedMode
    }
  val next = AssistantState.Review(
    generation = generation,
    selectedMode = selectedMode,
    transcript = SessionText.of(transcript),
    route = InteractionRouter.route(selectedMode, transcript),
    context = event.context,
  )
  // StopSpeech is added only when something is audible: a reply, a streamed reply, or a local
  // prompt. The old generation is cancelled only when it is above 0.
  val effects = buildList {
    if (
      state is AssistantState.Speaking ||
      (state is AssistantState.Sending && state.speechStreaming) ||
      isSpeakingLocalPrompt(state)
    ) {
      add(AssistantEffect.StopSpeech)
    }
    if (state.generation > 0) add(AssistantEffect.CancelGeneration(state.generation))
  }
  return AssistantTransition(next, effects)
}

/**
 * Takes over an ASK or ACT turn as Sending in a new generation with serverAccepted already true.
 * It emits RecoverInteractive rather than SendInteractive. Turns of any other mode are ignored.
 */
private fun resumePending(
  state: AssistantState,
  turn: PendingTurn,
): AssistantTransition {
  if (
    turn.route.mode != InteractionMode.ASK &&
    turn.route.mode != InteractionMode.ACT
  ) {
    return AssistantTransition(state)
  }
  val activeOperationId = when (state) {
    is AssistantState.Sending -> state.turn.operationId
    is AssistantState.ConfirmingDeviceAction -> state.sending.turn.operationId
    is AssistantState.Speaking -> state.turn.operationId
    else -> null
  }
  // Resuming the operation that is already running is a no-op, so a duplicate resume does not
  // restart it.
  if (activeOperationId == turn.operationId) {
    return AssistantTransition(state)
  }
  val generation = state.generation + 1
  val next = AssistantState.Sending(
    generation = generation,
    selectedMode = turn.route.mode,
    turn = turn,
    serverAccepted = true,
  )
  val shouldStopSpeech =
    state is AssistantState.Speaking ||
      (state is AssistantState.Sending && state.speechStreaming) ||
      isSpeakingLocalPrompt(state)
  val effects = buildList {
    if (shouldStopSpeech) add(AssistantEffect.StopSpeech)
    if (state.generation > 0) add(AssistantEffect.CancelGeneration(state.generation))
    add(AssistantEffect.RecoverInteractive(generation, turn))
  }
  return AssistantTransition(next, effects)
}

/**
 * Always moves to Preparing in generation + 1. Example from Speaking at generation 5: the effects
 * are StopSpeech, CancelGeneration(5), DiscardPending(op), PrepareCapture(6). StopSpeech is
 * inserted at index 0 so it comes before the cancel.
 */
private fun start(state: AssistantState): AssistantTransition {
  val generation = state.generation + 1
  val effects = buildList {
    // Idle and Completed get no CancelGeneration; every other state does, including Failed and
    // Queued.
    if (state !is AssistantState.Idle && state !is AssistantState.Completed) {
      add(AssistantEffect.CancelGeneration(state.generation))
    }
    // As on cancel, the replaced ask/act turn is discarded, so the store can take the new turn.
    interactiveOperation(state)?.let { add(AssistantEffect.DiscardPending(it)) }
    if (
      state is AssistantState.Speaking ||
      (state is AssistantState.Sending && state.speechStreaming) ||
      isSpeakingLocalPrompt(state)
    ) {
      add(0, AssistantEffect.StopSpeech)
    }
    add(AssistantEffect.PrepareCapture(generation))
  }
  return AssistantTransition(AssistantState.Preparing(generation, state.selectedMode), effects)
}

/**
 * Always lands in Idle at generation + 1. Unlike start, it also stops speech streaming inside
 * ConfirmingDeviceAction. A pending device confirmation is reported with approved = false before
 * the generation is cancelled and the ask/act operation discarded.
 */
private fun cancel(state: AssistantState): AssistantTransition {
  val effects = buildList {
    if (
      state is AssistantState.Speaking ||
      (state is AssistantState.Sending && state.speechStreaming) ||
      (state is AssistantState.ConfirmingDeviceAction && state.sending.speechStreaming) ||
      isSpeakingLocalPrompt(state)
    ) {
      add(AssistantEffect.StopSpeech)
    }
    if (state is AssistantState.ConfirmingDeviceAction) {
      add(
        AssistantEffect.ReportDeviceConfirmation(
          actionId = state.actionId,
          approved = false,
        ),
      )
    }
    if (state.generation > 0) add(AssistantEffect.CancelGeneration(state.generation))
    interactiveOperation(state)?.let { add(AssistantEffect.DiscardPending(it)) }
  }
  return AssistantTransition(
    AssistantState.Idle(state.generation + 1, state.selectedMode),
    effects,
  )
}

/**
 * True while a locally generated prompt is being read: one of Review's three READING stages, or
 * Ending, which speaks the closing line. For states other than Review the safe cast yields null,
 * which is not in the set.
 */
private fun isSpeakingLocalPrompt(state: AssistantState): Boolean =
  (state as? AssistantState.Review)?.voiceStage in setOf(
    VoiceReviewStage.READING_CONFIRMATION,
    VoiceReviewStage.READING_RETRY,
    VoiceReviewStage.READING_RESTART,
  ) || state is AssistantState.Ending

/**
 * Same as cancel, except the operation-specific DiscardPending is replaced by one carrying null
 * and placed last. Example: cancel from Sending gives CancelGeneration(n), DiscardPending(op);
 * here it becomes CancelGeneration(n), DiscardPending(null).
 */
private fun newConversation(state: AssistantState): AssistantTransition =
  cancel(state).let { transition ->
    transition.copy(
      effects = transition.effects.filterNot { it is AssistantEffect.DiscardPending } +
        AssistantEffect.DiscardPending(operationId = null),
    )
  }

/**
 * Unlike cancel, this emits no StopSpeech and no device report. DiscardPending is always emitted,
 * carrying null when the state has no interactive operation.
 */
private fun discardPending(state: AssistantState): AssistantTransition =
  AssistantTransition(
    AssistantState.Idle(state.generation + 1, state.selectedMode),
    buildList {
      if (state.generation > 0) add(AssistantEffect.CancelGeneration(state.generation))
      add(AssistantEffect.DiscardPending(interactiveOperation(state)))
    },
  )

/**
 * Returns the operation id of the ask/act turn the state is tied to. For Failed, only an ASK or
 * ACT pending turn counts, so a failed capture yields null and is left alone by start and cancel.
 */
private fun interactiveOperation(state: AssistantState): OperationId? = when (state) {
  is AssistantState.Sending -> state.turn.operationId
  is AssistantState.ConfirmingDeviceAction -> state.sending.turn.operationId
  is AssistantState.Speaking -> state.turn.operationId
  is AssistantState.Failed ->
    state.pendingTurn
      ?.takeIf {
        it.route.mode == InteractionMode.ASK ||
          it.route.mode == InteractionMode.ACT
      }
      ?.operationId
  else -> null
}

/**
 * The mode can change only before a turn is committed; later states ignore it. In Review the
 * transcript is re-routed with the new mode, and unlike selectReviewRoute that mode may be AUTO.
 */
private fun selectMode(
  state: AssistantState,
  mode: InteractionMode,
): AssistantTransition =
  when (state) {
    is AssistantState.Idle -> AssistantTransition(state.copy(selectedMode = mode))
    is AssistantState.Preparing -> AssistantTransition(state.copy(selectedMode = mode))
    is AssistantState.Listening -> AssistantTransition(state.copy(selectedMode = mode))
    is AssistantState.Recognizing -> AssistantTransition(state.copy(selectedMode = mode))
    is AssistantState.Review ->
      AssistantTransition(
        state.copy(
          selectedMode = mode,
          route = InteractionRouter.route(mode, state.transcript.value),
        ),
      )
    else -> AssistantTransition(state)
  }

/**
 * Final text either answers a running voice confirmation or completes recognition of a new
 * utterance. In every other state it is dropped.
 */
private fun finalTranscript(
  state: AssistantState,
  text: SessionText,
): AssistantTransition {
  if (state is AssistantState.Review &&
    state.voiceStage == VoiceReviewStage.RECOGNIZING_CONFIRMATION) {
    return resolveVoiceConfirmation(state, text.value)
  }
  val generation: Long
  val selectedMode: InteractionMode
  when (state) {
    is AssistantState.Listening -> {
      generation = state.generation
      selectedMode = state.selectedMode
    }
    is AssistantState.Recognizing -> {
      generation = state.generation
      selectedMode = state.selectedMode
    }
    else -> return AssistantTransition(state)
  }
  val transcript = text.value.trim()
  // Blank final text becomes a recoverable no_speech failure with no pending turn. Retry therefore
  // does nothing from here; a new Start is needed.
  if (transcript.isEmpty()) {
    return AssistantTransition(
      AssistantState.Failed(
        generation = generation,
        selectedMode = selectedMode,
        code = "no_speech",
        category = FailureCategory.NO_SPEECH,
        recoverable = true,
        pendingTurn = null,
      ),
    )
  }
  // If isSessionStopCommand accepts the trimmed text, the session starts ending instead of opening
  // a review.
  if (isSessionStopCommand(transcript)) {
    return beginSessionEnd(
      generation = generation,
      selectedMode = selectedMode,
    )
  }
  val transcriptText = SessionText.of(transcript)
  // Review begins by reading the transcript back. When that TURN_CONFIRMATION speech completes,
  // speechCompleted moves to PREPARING_CONFIRMATION and prepares capture of the answer.
  return AssistantTransition(
    AssistantState.Review(
      generation = generation,
      selectedMode = selectedMode,
      transcript = transcriptText,
      route = InteractionRouter.route(selectedMode, transcriptText.value),
      voiceStage = VoiceReviewStage.READING_CONFIRMATION,
    ),
    listOf(
      AssistantEffect.StartSpeech(
        generation,
        SessionText.of("Du sa: ${transcriptText.value}. Vill du skicka?"),
        SpeechPurpose.TURN_CONFIRMATION,
      ),
    ),
  )
}

/**
 * SEND only marks the review CONFIRMED; a separate Commit event must still arrive, because commit
 * accepts only MANUAL or CONFIRMED. RETRY plays a short cue, and when that LISTENING_CUE
 * completes, a fresh capture starts in a new generation. UNKNOWN reprompts and loops back through
 * PREPARING_CONFIRMATION.
 */
private fun resolveVoiceConfirmation(
  state: AssistantState.Review,
  answer: String,
): AssistantTransition =
  when (classifyConfirmationIntent(answer)) {
    ConfirmationIntent.SEND -> AssistantTransition(
      state.copy(voiceStage = VoiceReviewStage.CONFIRMED, confirmationPartial = SessionText.EMPTY),
    )
    ConfirmationIntent.RETRY -> AssistantTransition(
      state.copy(voiceStage = VoiceReviewStage.READING_RESTART, confirmationPartial = SessionText.EMPTY),
      listOf(AssistantEffect.StartSpeech(state.generation, SessionText.of("Lyssnar."), SpeechPurpose.LISTENING_CUE)),
    )
    ConfirmationIntent.STOP -> beginSessionEnd(state.generation, state.selectedMode)
    ConfirmationIntent.UNKNOWN -> AssistantTransition(
      state.copy(voiceStage = VoiceReviewStage.READING_RETRY, confirmationPartial = SessionText.EMPTY),
      listOf(AssistantEffect.StartSpeech(
        state.generation,
        SessionText.of("Säg ja för att skicka, nej för att ta om eller avsluta."),
        SpeechPurpose.CONFIRMATION_RETRY,
      )),
    )
  }

/**
 * Ending lasts until the SESSION_END speech completes. At that point speechCompleted moves to Idle
 * and emits CancelGeneration followed by EndSession.
 */
private fun beginSessionEnd(
  generation: Long,
  selectedMode: InteractionMode,
): AssistantTransition =
  AssistantTransition(
    AssistantState.Ending(generation, selectedMode),
    listOf(AssistantEffect.StartSpeech(generation, SessionText.of("Avbryter."), SpeechPurpose.SESSION_END)),
  )

/**
 * Requires Review in MANUAL or CONFIRMED, so a commit during any running voice stage is ignored.
 * The operation id comes from the event and is carried on the PendingTurn through every later
 * step.
 */
private fun commit(
  state: AssistantState,
  operationId: OperationId,
): AssistantTransition {
  val review = state as? AssistantState.Review ?: return AssistantTransition(state)
  if (review.voiceStage !in setOf(VoiceReviewStage.MANUAL, VoiceReviewStage.CONFIRMED)) {
    return AssistantTransition(state)
  }
  val turn = PendingTurn(
    transcript = review.transcript,
    route = review.route,
    operationId = operationId,
    context = review.context,
  )
  // The route's mode decides, not selectedMode. CAPTURE goes through StoreCapture and holds the
  // CommittingCapture lock in reduce; every other mode is sent as Sending.
  return if (review.route.mode == InteractionMode.CAPTURE) {
    AssistantTransition(
      AssistantState.CommittingCapture(review.generation, review.selectedMode, turn),
      listOf(AssistantEffect.StoreCapture(review.generation, turn)),
    )
  } else {
    AssistantTransition(
      AssistantState.Sending(
        generation = review.generation,
        selectedMode = review.selectedMode,
        turn = turn,
      ),
      listOf(AssistantEffect.SendInteractive(review.generation, turn)),
    )
  }
}

/**
 * The operation id must match, so an acknowledgment for another turn is ignored. On a match the
 * turn is queued and outbox delivery is scheduled for that id.
 */
private fun captureStored(
  state: AssistantState,
  operationId: OperationId,
): AssistantTransition =
  if (state is AssistantState.CommittingCapture && state.turn.operationId == operationId) {
    AssistantTransition(
      AssistantState.Queued(state.generation, state.selectedMode, state.turn),
      listOf(AssistantEffect.ScheduleOutbox(operationId)),
    )
  } else {
    AssistantTransition(state)
  }

/**
 * Builds the reply from streamed chunks: reset replaces the text, otherwise the chunk is appended.
 * Example: reply "Hel" plus delta "lo" gives "Hello". Any delta also marks serverAccepted, and
 * speechStreaming never goes back to false within this Sending state.
 */
private fun replyDelta(
  state: AssistantState,
  event: AssistantEvent.ReplyDelta,
): AssistantTransition {
  val sending = state as? AssistantState.Sending ?: return AssistantTransition(state)
  val reply = if (event.reset) {
    event.text
  } else {
    SessionText.of(sending.reply.value + event.text.value)
  }
  return AssistantTransition(
    sending.copy(
      reply = reply,
      serverAccepted = true,
      speechStreaming = sending.speechStreaming || (event.speak && reply.value.isNotBlank()),
    ),
    if (event.speak && reply.value.isNotBlank()) {
      // StreamSpeech receives the whole reply so far, not just the new chunk, together with the
      // reset flag.
      listOf(AssistantEffect.StreamSpeech(sending.generation, reply, event.reset))
    } else {
      emptyList()
    },
  )
}

/**
 * A blank final reply falls back to the text accumulated from deltas. Speaking is entered only
 * when speech is wanted and there is text; otherwise the turn completes directly. Only plain
 * Sending is handled, so a completion during ConfirmingDeviceAction is ignored.
 */
private fun replyCompleted(
  state: AssistantState,
  event: AssistantEvent.ReplyCompleted,
): AssistantTransition {
  val sending = state as? AssistantState.Sending ?: return AssistantTransition(state)
  val reply = event.reply.takeIf { it.value.isNotBlank() } ?: sending.reply
  return if (event.speak && reply.value.isNotBlank()) {
    AssistantTransition(
      AssistantState.Speaking(sending.generation, sending.selectedMode, sending.turn, reply, sending.activities),
      listOf(AssistantEffect.StartSpeech(sending.generation, reply)),
    )
  } else {
    AssistantTransition(AssistantState.Completed(sending.generation, sending.selectedMode, sending.turn, reply, sending.activities))
  }
}

/**
 * Activities are merged both in Sending and in the Sending wrapped by ConfirmingDeviceAction. That
 * way they survive when resolveDeviceConfirmation restores the wrapped state.
 */
private fun activityObserved(
  state: AssistantState,
  activity: AgentActivity,
): AssistantTransition =
  when (state) {
    is AssistantState.Sending -> AssistantTransition(
      state.copy(activities = mergeActivity(state.activities, activity)),
    )
    is AssistantState.ConfirmingDeviceAction -> AssistantTransition(
      state.copy(
        sending = state.sending.copy(
          activities = mergeActivity(state.sending.activities, activity),
        ),
      ),
    )
    else -> AssistantTransition(state)
  }

// Replaces an activity with the same id or appends it while fewer than 512 are held.
private fun mergeActivity(
  current: List<AgentActivity>,
  incoming: AgentActivity,
): List<AgentActivity> {
  // Example: at the cap, an existing id is still replaced but a new id is dropped. The result is
  // re-sorted by sequence, then id, in every branch.
  val index = current.indexOfFirst { it.id == incoming.id }
  return when {
    index >= 0 -> current.toMutableList().also { it[index] = incoming }
    current.size < MAX_AGENT_ACTIVITIES -> current + incoming
    else -> current
  }.sortedWith(compareBy<AgentActivity> { it.sequence }.thenBy { it.id })
}

/**
 * Wraps the whole Sending state so it can be restored later. Only plain Sending qualifies, so a
 * second request while already confirming is dropped, as is any request with a blank action id.
 */
private fun requestDeviceConfirmation(
  state: AssistantState,
  event: AssistantEvent.DeviceConfirmationRequested,
): AssistantTransition =
  if (state !is AssistantState.Sending || event.actionId.isBlank()) {
    AssistantTransition(state)
  } else {
    AssistantTransition(
      AssistantState.ConfirmingDeviceAction(
        sending = state,
        actionId = event.actionId,
        prompt = event.prompt,
      ),
      listOf(
        AssistantEffect.ShowDeviceConfirmation(
          generation = state.generation,
          actionId = event.actionId,
          prompt = event.prompt,
        ),
      ),
    )
  }

/**
 * The resolution must match the pending actionId. On a match, the wrapped Sending, including
 * activities merged in the meantime, comes back and the user's answer is reported.
 */
private fun resolveDeviceConfirmation(
  state: AssistantState,
  event: AssistantEvent.DeviceConfirmationResolved,
): AssistantTransition =
  if (state !is AssistantState.ConfirmingDeviceAction ||
    state.actionId != event.actionId
  ) {
    AssistantTransition(state)
  } else {
    AssistantTransition(
      state = state.sending,
      effects = listOf(
        AssistantEffect.ReportDeviceConfirmation(
          actionId = event.actionId,
          approved = event.approved,
        ),
      ),
    )
  }

/**
 * Each completion is matched against the speech purpose the current state is waiting for. A
 * completion with any other purpose leaves the state unchanged.
 */
private fun speechCompleted(
  state: AssistantState,
  event: AssistantEvent.SpeechCompleted,
): AssistantTransition =
  when {
    state is AssistantState.Ending ->
      if (event.purpose == SpeechPurpose.SESSION_END)
        AssistantTransition(
          AssistantState.Idle(state.generation + 1, state.selectedMode),
          listOf(AssistantEffect.CancelGeneration(state.generation), AssistantEffect.EndSession),
        )
      else
        AssistantTransition(state)
    state !is AssistantState.Review -> {
      if (state is AssistantState.Speaking && event.purpose == SpeechPurpose.ASSISTANT_REPLY) {
        // followUp starts listening again at once in a new generation; otherwise the turn ends as
        // Completed with its reply and activities.
        if (event.followUp) {
          val generation = state.generation + 1
          AssistantTransition(
            AssistantState.Preparing(generation, state.selectedMode),
            listOf(
              AssistantEffect.CancelGeneration(state.generation),
              AssistantEffect.PrepareCapture(generation),
            ),
          )
        } else {
          AssistantTransition(AssistantState.Completed(state.generation, state.selectedMode, state.turn, state.reply, state.activities))
        }
      } else {
        AssistantTransition(state)
      }
    }
    // The read-back and the retry prompt both lead to PREPARING_CONFIRMATION. Capture is prepared
    // in the same generation, because the review continues, and Prepared then begins capturing the
    // answer.
    state.voiceStage == VoiceReviewStage.READING_CONFIRMATION &&
      event.purpose == SpeechPurpose.TURN_CONFIRMATION ->
      AssistantTransition(
        state.copy(voiceStage = VoiceReviewStage.PREPARING_CONFIRMATION, confirmationPartial = SessionText.EMPTY),
        listOf(AssistantEffect.PrepareCapture(state.generation)),
      )
    state.voiceStage == VoiceReviewStage.READING_RETRY &&
      event.purpose == SpeechPurpose.CONFIRMATION_RETRY ->
      AssistantTransition(
        state.copy(voiceStage = VoiceReviewStage.PREPARING_CONFIRMATION, confirmationPartial = SessionText.EMPTY),
        listOf(AssistantEffect.PrepareCapture(state.generation)),
      )
    // Restart drops the review entirely and starts a fresh capture in generation + 1.
    state.voiceStage == VoiceReviewStage.READING_RESTART &&
      event.purpose == SpeechPurpose.LISTENING_CUE -> {
      val generation = state.generation + 1
      AssistantTransition(
        AssistantState.Preparing(generation, state.selectedMode),
        listOf(
          AssistantEffect.CancelGeneration(state.generation),
          AssistantEffect.PrepareCapture(generation),
        ),
      )
    }
    else -> AssistantTransition(state)
  }

/**
 * Only Sending fails this way. serverAccepted is kept, so Retry emits RecoverInteractive when it
 * was true and SendInteractive otherwise.
 */
private fun networkLost(state: AssistantState): AssistantTransition {
  val sending = state as? AssistantState.Sending ?: return AssistantTransition(state)
  return AssistantTransition(
    AssistantState.Failed(
      generation = sending.generation,
      selectedMode = sending.selectedMode,
      code = "network_lost",
      category = FailureCategory.NETWORK,
      recoverable = true,
      pendingTurn = sending.turn,
      serverAccepted = sending.serverAccepted,
    ),
  )
}

/**
 * serverAccepted is forced to false, so a later Retry emits SendInteractive rather than
 * RecoverInteractive.
 */
private fun pairingRequired(state: AssistantState): AssistantTransition {
  val sending = state as? AssistantState.Sending ?: return AssistantTransition(state)
  return AssistantTransition(
    AssistantState.Failed(
      generation = sending.generation,
      selectedMode = sending.selectedMode,
      code = "pairing_required",
      category = FailureCategory.PAIRING_REQUIRED,
      recoverable = true,
      pendingTurn = sending.turn,
      serverAccepted = false,
    ),
  )
}

/**
 * The turn is kept only when failing from CommittingCapture, Sending or ConfirmingDeviceAction,
 * giving Retry something to redo. The failure code is cut to its first 80 characters.
 */
private fun fail(
  state: AssistantState,
  code: String,
  category: FailureCategory,
  recoverable: Boolean,
): AssistantTransition {
  val pendingTurn = when (state) {
    is AssistantState.CommittingCapture -> state.turn
    is AssistantState.Sending -> state.turn
    is AssistantState.ConfirmingDeviceAction -> state.sending.turn
    else -> null
  }
  return AssistantTransition(
    AssistantState.Failed(
      generation = state.generation,
      selectedMode = state.selectedMode,
      code = code.take(80),
      category = category,
      recoverable = recoverable,
      pendingTurn = pendingTurn,
      serverAccepted = when (state) {
        is AssistantState.Sending -> state.serverAccepted
        is AssistantState.ConfirmingDeviceAction -> state.sending.serverAccepted
        else -> false
      },
    ),
  )
}

/**
 * Requires a recoverable Failed state with a pending turn. Capture turns are stored again; other
 * turns go back to Sending with the old serverAccepted value. The generation is not bumped, so
 * events scoped to it still apply.
 */
private fun retry(state: AssistantState): AssistantTransition {
  val failed = state as? AssistantState.Failed ?: return AssistantTransition(state)
  val turn = failed.pendingTurn
  if (!failed.recoverable || turn == null) return AssistantTransition(state)
  return if (turn.route.mode == InteractionMode.CAPTURE) {
    AssistantTransition(
      AssistantState.CommittingCapture(failed.generation, failed.selectedMode, turn),
      listOf(AssistantEffect.StoreCapture(failed.generation, turn)),
    )
  } else {
    AssistantTransition(
      AssistantState.Sending(failed.generation, failed.selectedMode, turn, serverAccepted = failed.serverAccepted),
      listOf(
        if (failed.serverAccepted) {
          AssistantEffect.RecoverInteractive(failed.generation, turn)
        } else {
          AssistantEffect.SendInteractive(failed.generation, turn)
        },
      ),
    )
  }
}

/**
 * Only an audible reply can be interrupted: Speaking, or Sending while streaming speech. Local
 * prompts and ConfirmingDeviceAction are not interruptible here. Example: Speaking at generation 7
 * gives StopSpeech, CancelGeneration(7), PrepareCapture(8).
 */
private fun bargeIn(state: AssistantState): AssistantTransition {
  val interruptible = state is AssistantState.Speaking ||
    (state is AssistantState.Sending && state.speechStreaming)
  if (!interruptible) return AssistantTransition(state)
  val generation = state.generation + 1
  return AssistantTransition(
    AssistantState.Preparing(generation, state.selectedMode),
    listOf(
      AssistantEffect.StopSpeech,
      AssistantEffect.CancelGeneration(state.generation),
      AssistantEffect.PrepareCapture(generation),
    ),
  )
}
