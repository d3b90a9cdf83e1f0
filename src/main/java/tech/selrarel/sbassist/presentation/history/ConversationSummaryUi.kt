/*
 * Describes one conversation row in the history list. It combines the provider, an optional model
 * and effort, the turn status and the age of the last update.
 */
package tech.selrarel.sbassist.presentation.history

import tech.selrarel.sbassist.presentation.metadata.HistoryAgeUi
import tech.selrarel.sbassist.presentation.metadata.ModelUi
import tech.selrarel.sbassist.presentation.metadata.ProviderUi

/**
 * The model and effort fields default to null, so callers may leave them out.
 */
data class ConversationSummaryUi(
    val id: String,
    val title: String,
    val preview: String,
    val provider: ProviderUi,
    val model: ModelUi? = null,
    val effort: EffortUi? = null,
    val status: TurnStatusUi,
    val updated: HistoryAgeUi,
)
