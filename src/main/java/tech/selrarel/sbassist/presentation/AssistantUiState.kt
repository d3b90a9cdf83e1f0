/*
 * Turns the domain AssistantState into the Swedish text, lists and buttons the assistant screen
 * draws. toAssistantUiState picks one branch per workflow state, builds the simple cases inline
 * and hands sending, review and failure to private builders. Shared helpers format agent
 * activities, failure messages and route labels, and turn blank text into null. Because the init
 * block of AssistantUiState rejects review data on any status other than REVIEW, only the review
 * builder may set routes. Each mapping reads just the state passed in and returns a new value.
 */
package tech.selrarel.sbassist.presentation

import tech.selrarel.sbassist.domain.assistant.AgentActivity
import tech.selrarel.sbassist.domain.assistant.AgentActivityKind
import tech.selrarel.sbassist.domain.assistant.AgentActivityStatus
import tech.selrarel.sbassist.domain.assistant.AgentToolFamily
import tech.selrarel.sbassist.domain.assistant.AgentToolOperation
import tech.selrarel.sbassist.domain.assistant.AssistantState
import tech.selrarel.sbassist.domain.assistant.FailureCategory
import tech.selrarel.sbassist.domain.assistant.RecognitionSource
import tech.selrarel.sbassist.domain.assistant.VoiceReviewStage
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.domain.mode.InteractionRoute

/**
 * One turn state as shown on screen; actions is the ordered list of buttons to offer, and an empty
 * list means no button, as while ending or saving.
 */
data class AssistantUiState(
    val status: AssistantUiStatus,
    val headline: String,
    val supportingText: String? = null,
    val transcript: String? = null,
    val response: String? = null,
    val routeLabel: String? = null,
    val selectedReviewRoute: ReviewRouteUi? = null,
    val reviewRoutes: List<ReviewRouteUi> = emptyList(),
    val deviceConfirmationPrompt: String? = null,
    val activities: List<AgentActivityUi> = emptyList(),
    val actions: List<AssistantUiAction> = emptyList(),
) {
    /**
     * In REVIEW every ReviewRouteUi entry must be listed in declaration order and the selection
     * must be one of them, so it cannot be null; any other status must carry neither, and a
     * violation throws IllegalArgumentException at construction.
     */
    init {
        if (status == AssistantUiStatus.REVIEW) {
            require(reviewRoutes == ReviewRouteUi.entries)
            require(reviewRoutes.contains(selectedReviewRoute))
        } else {
            require(reviewRoutes.isEmpty())
            require(selectedReviewRoute == null)
        }
    }
}

/**
 * The when is exhaustive over AssistantState, so a new workflow state must be mapped here before
 * the code compiles. Partial and streamed text goes through contentOrNull, so blank text shows as
 * absent. CommittingCapture offers no actions, matching the back policy's KEEP_SAVING.
 * ConfirmingDeviceAction takes transcript, reply and activities from its wrapped Sending state.
 * Completed may have no turn, which leaves transcript and route label null.
 */
internal fun AssistantState.toAssistantUiState(): AssistantUiState = when (this) {
    is AssistantState.Idle -> AssistantUiState(
        status = AssistantUiStatus.IDLE, headline = "Redo",
        supportingText = "Tryck på mikrofonen och prata.", actions = listOf(AssistantUiAction.START_LISTENING),
    )

    is AssistantState.Preparing -> AssistantUiState(
        status = AssistantUiStatus.PREPARING, headline = "Förbereder mikrofonen …",
        actions = listOf(AssistantUiAction.CANCEL),
    )

    is AssistantState.Listening -> AssistantUiState(
        status = AssistantUiStatus.LISTENING, headline = "Lyssnar …",
        transcript = partial.value.contentOrNull(),
        actions = listOf(AssistantUiAction.STOP_LISTENING, AssistantUiAction.CANCEL),
    )

    is AssistantState.Recognizing -> AssistantUiState(
        status = AssistantUiStatus.RECOGNIZING,
        headline = when (source) {
            RecognitionSource.SELECTING -> "Väljer taligenkänning …"
            RecognitionSource.DEVICE -> "Transkriberar på telefonen …"
            RecognitionSource.SECOND_BRAIN_SERVER -> "Transkriberar på Second Brain-servern …"
        },
        transcript = lastPartial.value.contentOrNull(),
        actions = listOf(AssistantUiAction.CANCEL),
    )

    is AssistantState.Ending -> AssistantUiState(
        status = AssistantUiStatus.ENDING, headline = "Avbryter …",
    )

    is AssistantState.Review -> reviewUiState(this)

    is AssistantState.CommittingCapture -> AssistantUiState(
        status = AssistantUiStatus.SAVING, headline = "Sparar krypterat …",
        supportingText = "Sparningen slutförs säkert och kan inte avbrytas.",
        transcript = turn.transcript.value, routeLabel = turn.route.displayLabel(selectedMode),
    )

    is AssistantState.Queued -> AssistantUiState(
        status = AssistantUiStatus.QUEUED, headline = "Sparad",
        supportingText = "Synkas automatiskt när anslutningen är tillgänglig.",
        transcript = turn.transcript.value, routeLabel = turn.route.displayLabel(selectedMode),
        actions = listOf(AssistantUiAction.NEW_CONVERSATION),
    )

    is AssistantState.Sending -> sendingUiState(this)

    is AssistantState.ConfirmingDeviceAction -> AssistantUiState(
        status = AssistantUiStatus.DEVICE_CONFIRMATION, headline = "Bekräftelse krävs",
        transcript = sending.turn.transcript.value,
        response = sending.reply.value.contentOrNull(),
        routeLabel = sending.turn.route.displayLabel(selectedMode),
        deviceConfirmationPrompt = prompt.value,
        activities = sending.activities.toUiActivities(),
        actions = listOf(
            AssistantUiAction.APPROVE_DEVICE_ACTION,
            AssistantUiAction.REJECT_DEVICE_ACTION,
        ),
    )

    is AssistantState.Speaking -> AssistantUiState(
        status = AssistantUiStatus.SPEAKING, headline = "Läser upp …",
        transcript = turn.transcript.value, response = reply.value,
        routeLabel = turn.route.displayLabel(selectedMode), activities = activities.toUiActivities(),
        actions = listOf(AssistantUiAction.BARGE_IN, AssistantUiAction.CANCEL),
    )

    is AssistantState.Completed -> AssistantUiState(
        status = AssistantUiStatus.COMPLETED, headline = "Klart",
        transcript = turn?.transcript?.value.contentOrNull(),
        response = reply.value.contentOrNull(),
        routeLabel = turn?.route?.displayLabel(selectedMode),
        activities = activities.toUiActivities(),
        actions = listOf(AssistantUiAction.START_LISTENING, AssistantUiAction.NEW_CONVERSATION),
    )

    is AssistantState.Failed -> failureUiState(this)
}

/**
 * Offers only CANCEL, and the headline changes when speechStreaming is true.
 */
private fun sendingUiState(sending: AssistantState.Sending): AssistantUiState = AssistantUiState(
    status = AssistantUiStatus.SENDING,
    headline = if (sending.speechStreaming) "Läser upp medan svaret kommer …" else "Agenten jobbar …",
    transcript = sending.turn.transcript.value,
    response = sending.reply.value.contentOrNull(),
    routeLabel = sending.turn.route.displayLabel(sending.selectedMode),
    activities = sending.activities.toUiActivities(),
    actions = listOf(AssistantUiAction.CANCEL),
)

/**
 * The action list depends, in this order, on whether the failure is about pairing, whether a
 * pending turn exists and is recoverable, and the mode of that turn.
 */
private fun failureUiState(failed: AssistantState.Failed): AssistantUiState {
    // Both pairing categories get the PAIRING_REQUIRED status and share one supporting text.
    val pairing = failed.category == FailureCategory.PAIRING_REQUIRED ||
        failed.category == FailureCategory.PAIRING_REVOKED
    return AssistantUiState(
        status = if (pairing) AssistantUiStatus.PAIRING_REQUIRED else AssistantUiStatus.FAILED,
        headline = failed.category.headline(),
        supportingText = failed.category.supportingText(),
        transcript = failed.pendingTurn?.transcript?.value.contentOrNull(),
        routeLabel = failed.pendingTurn?.route?.displayLabel(failed.selectedMode),
        actions = when {
            // Checked first, so a pairing failure never offers RETRY, even when it is recoverable.
            // Example: PAIRING_REVOKED with a pending turn gives OPEN_PAIRING and DISCARD; without
            // a pending turn it gives only OPEN_PAIRING.
            pairing -> buildList {
                add(AssistantUiAction.OPEN_PAIRING)
                if (failed.pendingTurn != null) add(AssistantUiAction.DISCARD)
            }
            // A recoverable pending turn can be resent or dropped. A non-recoverable one reaches
            // the mode check below: ASK or ACT offers only DISCARD, while any other mode, or no
            // pending turn at all, reaches else. Example: NETWORK, not recoverable, CAPTURE turn
            // gives START_LISTENING.
            failed.pendingTurn != null && failed.recoverable -> listOf(
                AssistantUiAction.RETRY,
                AssistantUiAction.DISCARD,
            )
            // Ask and act turns that cannot be retried can only be discarded.
            failed.pendingTurn?.route?.mode == InteractionMode.ASK ||
                failed.pendingTurn?.route?.mode == InteractionMode.ACT -> listOf(
                AssistantUiAction.DISCARD,
            )
            else -> listOf(AssistantUiAction.START_LISTENING)
        },
    )
}

/**
 * The local named status holds the headline text; voiceStage selects the headline, the supporting
 * line and the actions.
 */
private fun reviewUiState(review: AssistantState.Review): AssistantUiState {
    val status = when (review.voiceStage) {
        VoiceReviewStage.MANUAL -> "Kontrollera innan du skickar"
        VoiceReviewStage.READING_CONFIRMATION -> "Läser tillbaka …"
        VoiceReviewStage.PREPARING_CONFIRMATION,
        VoiceReviewStage.LISTENING_CONFIRMATION,
        VoiceReviewStage.RECOGNIZING_CONFIRMATION -> "Vill du skicka?"
        VoiceReviewStage.READING_RETRY -> "Säg ja, nej eller avsluta"
        VoiceReviewStage.READING_RESTART -> "Börjar om …"
        VoiceReviewStage.CONFIRMED -> "Skickar …"
    }
    // MANUAL and CONFIRMED reach else and get no supporting text.
    val body = when (review.voiceStage) {
        VoiceReviewStage.READING_CONFIRMATION -> "Lyssna på hela texten och svara sedan."
        VoiceReviewStage.PREPARING_CONFIRMATION -> "Öppnar mikrofonen för ditt svar."
        // A partial answer of "ja" shows as "Hörde: ja"; a blank partial falls back to the
        // listening prompt.
        VoiceReviewStage.LISTENING_CONFIRMATION -> review.confirmationPartial.value
            .takeIf(String::isNotBlank)?.let { "Hörde: $it" }
            ?: "Lyssnar efter ja, nej eller avsluta …"
        VoiceReviewStage.RECOGNIZING_CONFIRMATION -> "Tolkar ditt svar …"
        VoiceReviewStage.READING_RETRY -> "Svaret var otydligt."
        VoiceReviewStage.READING_RESTART -> "Den tidigare texten skickas inte."
        else -> null
    }
    // Lists every route, as the init check requires for REVIEW, and selects the entry for the
    // turn's mode.
    return AssistantUiState(
        status = AssistantUiStatus.REVIEW,
        headline = status,
        supportingText = body,
        transcript = review.transcript.value,
        routeLabel = review.route.displayLabel(review.selectedMode),
        selectedReviewRoute = review.route.mode.toReviewRouteUi(),
        reviewRoutes = ReviewRouteUi.entries,
        actions = when (review.voiceStage) {
            // Only the manual stage lets the user commit by button; the voice stages offer only
            // cancel.
            VoiceReviewStage.MANUAL -> listOf(AssistantUiAction.COMMIT, AssistantUiAction.CANCEL)
            // A confirmed review offers no button at all.
            VoiceReviewStage.CONFIRMED -> emptyList()
            else -> listOf(AssistantUiAction.CANCEL)
        },
    )
}

/**
 * Maps each activity in order, keeping its id, to a label, a Swedish status word and an optional
 * detail; a null status shows as "Registrerat".
 */
private fun List<AgentActivity>.toUiActivities(): List<AgentActivityUi> = map { activity ->
    AgentActivityUi(
        id = activity.id,
        label = activity.displayLabel(),
        status = when (activity.status) {
            AgentActivityStatus.RUNNING -> "Pågår"
            AgentActivityStatus.DONE -> "Klart"
            AgentActivityStatus.FAILED -> "Misslyckades"
            null -> "Registrerat"
        },
        detail = when (activity.kind) {
            AgentActivityKind.TODO -> {
                // Needs both counts: completed 2 and itemCount 5 give "2/5 klara", and if either
                // is missing there is no detail.
                activity.completedCount?.let { completed ->
                    activity.itemCount?.let { total -> "$completed/$total klara" }
                }
            }
            // Joins whichever token counts exist: input 120, output 40 and no total give "120 in ·
            // 40 ut"; with no counts the detail is null rather than an empty string.
            AgentActivityKind.USAGE -> listOfNotNull(
                activity.inputTokens?.let { "$it in" },
                activity.outputTokens?.let { "$it ut" },
                activity.totalTokens?.let { "$it totalt" },
            ).takeIf { it.isNotEmpty() }?.joinToString(" · ")
            else -> null
        },
    )
}

private fun AgentActivity.displayLabel(): String = when (kind) {
    AgentActivityKind.TOOL -> listOfNotNull(
        when (toolFamily) {
            AgentToolFamily.TODO -> "Todo"
            AgentToolFamily.ROTE -> "Flashcards"
            AgentToolFamily.KNOWLEDGE_COLLECTOR -> "Kunskapsbibliotek"
            AgentToolFamily.OTHER, null -> "Verktyg"
        },
        when (operation) {
            AgentToolOperation.READ -> "läsa"
            AgentToolOperation.SEARCH -> "söka"
            AgentToolOperation.CREATE -> "skapa"
            AgentToolOperation.UPDATE -> "uppdatera"
            AgentToolOperation.DELETE -> "radera"
            AgentToolOperation.COMPLETE -> "slutföra"
            AgentToolOperation.OTHER, null -> null
        },
    ).joinToString(" · ")
    AgentActivityKind.TODO -> "Plan"
    AgentActivityKind.WEB_SEARCH -> "Webbsökning"
    AgentActivityKind.FILE_CHANGE -> "Filändring"
    AgentActivityKind.SUBAGENT -> "Underagent"
    AgentActivityKind.USAGE -> "Tokenanvändning"
}

/**
 * Each category has its own headline, while supportingText below shares one message across the two
 * pairing categories and another across TIMEOUT, NETWORK and SERVER.
 */
private fun FailureCategory.headline(): String = when (this) {
    FailureCategory.NO_SPEECH -> "Hörde inget"
    FailureCategory.PAIRING_REQUIRED -> "Parkoppla telefonen"
    FailureCategory.PAIRING_REVOKED -> "Parkopplingen har återkallats"
    FailureCategory.ENTITLEMENT -> "Leverantören saknar åtkomst"
    FailureCategory.QUOTA -> "Leverantörens gräns är nådd"
    FailureCategory.TIMEOUT -> "Svaret tog för lång tid"
    FailureCategory.NETWORK -> "Anslutningen bröts"
    FailureCategory.SERVER -> "Second brain kunde inte slutföra turen"
    FailureCategory.DEVICE -> "Telefonen kunde inte slutföra åtgärden"
    FailureCategory.UNKNOWN -> "Något gick fel"
}

private fun FailureCategory.supportingText(): String = when (this) {
    FailureCategory.NO_SPEECH -> "Försök igen när du är redo."
    FailureCategory.PAIRING_REQUIRED,
    FailureCategory.PAIRING_REVOKED,
    -> "Godkänn telefonen i second brain för att fortsätta."
    FailureCategory.ENTITLEMENT -> "Välj en leverantör med aktiv åtkomst."
    FailureCategory.QUOTA -> "Försök senare eller välj en annan leverantör."
    FailureCategory.TIMEOUT,
    FailureCategory.NETWORK,
    FailureCategory.SERVER,
    -> "Försök samma tur igen när anslutningen är stabil."
    FailureCategory.DEVICE -> "Kontrollera telefonen och försök igen."
    FailureCategory.UNKNOWN -> "Försök igen eller börja en ny konversation."
}

/**
 * Null, empty and whitespace-only text all become null.
 */
private fun String?.contentOrNull(): String? = takeUnless { it.isNullOrBlank() }

/**
 * Under AUTO the label shows the mode the route resolved to, as "Auto → " followed by that mode's
 * label; a manually selected mode shows as "Läge · " plus its label.
 */
private fun InteractionRoute.displayLabel(selectedMode: InteractionMode): String =
    if (selectedMode == InteractionMode.AUTO) {
        "Auto → ${mode.label}"
    } else {
        "Läge · ${mode.label}"
    }

/**
 * The three concrete modes map to review choices, and AUTO maps to null.
 */
private fun InteractionMode.toReviewRouteUi(): ReviewRouteUi? = when (this) {
    InteractionMode.CAPTURE -> ReviewRouteUi.CAPTURE
    InteractionMode.ASK -> ReviewRouteUi.ASK
    InteractionMode.ACT -> ReviewRouteUi.ACT
    InteractionMode.AUTO -> null
}
