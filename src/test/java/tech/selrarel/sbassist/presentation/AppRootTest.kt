package tech.selrarel.sbassist.presentation

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.selrarel.sbassist.application.AssistantController
import tech.selrarel.sbassist.domain.assistant.AssistantState
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.domain.mode.InteractionRouter
import tech.selrarel.sbassist.ports.AssistantPorts

/** J4 on the assistant screen shown from its view model: typing in the review editor edits the transcript under review. */
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun typingInTheReviewEditorEditsTheTranscript() {
        val review = AssistantState.Review(
            1, InteractionMode.AUTO, SessionText.of("vad är klockan"), InteractionRouter.route(InteractionMode.AUTO, "vad är klockan"),
        )
        val controller = AssistantController(AssistantPorts.noop(), initialState = review)
        rule.setContent { AppRoot(AssistantViewModel(controller), onAction = {}) }
        rule.onNodeWithTag("assistant_review_editor").performTextReplacement("vad är klockan i Tokyo")
        rule.waitUntil(5_000) { (controller.currentState() as AssistantState.Review).transcript.value == "vad är klockan i Tokyo" }
        rule.onNodeWithTag("assistant_review_editor").assert(hasText("vad är klockan i Tokyo"))
    }
}
