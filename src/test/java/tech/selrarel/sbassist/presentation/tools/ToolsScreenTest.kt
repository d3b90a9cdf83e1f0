package tech.selrarel.sbassist.presentation.tools

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.selrarel.sbassist.domain.catalog.AuthenticationState
import tech.selrarel.sbassist.domain.catalog.CredentialState
import tech.selrarel.sbassist.domain.catalog.OperationalAccess
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.domain.catalog.ProviderObservationFreshness
import tech.selrarel.sbassist.domain.catalog.ProviderStatusRecord
import tech.selrarel.sbassist.domain.catalog.QuotaState
import tech.selrarel.sbassist.domain.catalog.RuntimeHealth

/** J14: the tools screen lists every provider the server reports, two it does not know among them. */
@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun twoProvidersTheAppDoesNotKnowAreBothListed() {
        val record = { provider: ProviderId ->
            ProviderStatusRecord(
                provider, null, CredentialState.PRESENT, AuthenticationState.AUTHENTICATED, OperationalAccess.USABLE,
                null, QuotaState.AVAILABLE, RuntimeHealth.HEALTHY, ProviderObservationFreshness.FRESH, 0L, null,
            )
        }
        val inventory = ToolsPresentationMapper.toUi(
            listOf(record(ProviderId.UNKNOWN), record(ProviderId.UNKNOWN)), emptyList(), emptyList(),
        )
        rule.setContent { ToolsScreen(ToolsUiState.Content(inventory), onRetry = {}) }
        assertEquals(2, rule.onAllNodesWithText("Runtime frisk", substring = true).fetchSemanticsNodes().size)
    }
}
