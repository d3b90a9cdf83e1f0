package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tech.selrarel.sbassist.R

/**
 * Needs only callbacks, so this row never depends on SettingsUiState.
 */
internal class SettingsUpdatesItem(private val callbacks: SettingsCallbacks) :
  @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    SettingsActionRow(
      stringResource(R.string.settings_updates),
      callbacks.onUpdates,
    )
  }
}
