/*
 * Converts domain catalog values into display values: a known model's id string becomes its label,
 * and other cases map to fixed entries.
 */
package tech.selrarel.sbassist.presentation.metadata

import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId

fun ModelIdentity.toModelUi(): ModelUi = when (this) {
    is ModelIdentity.Known -> ModelUi.fromValidated(id.value)
    ModelIdentity.Unknown -> ModelUi.UNKNOWN
}

/**
 * There is no else branch, so every ProviderId case must have its own mapping here.
 */
fun ProviderId.toProviderUi(): ProviderUi = when (this) {
    ProviderId.CLAUDE -> ProviderUi.CLAUDE
    ProviderId.CODEX -> ProviderUi.CODEX
    ProviderId.COPILOT -> ProviderUi.COPILOT
    ProviderId.OPENCODE -> ProviderUi.OPENCODE
    ProviderId.UNKNOWN -> ProviderUi.UNKNOWN
}
