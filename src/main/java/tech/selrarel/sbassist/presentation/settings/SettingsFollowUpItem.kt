package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tech.selrarel.sbassist.R

internal class SettingsFollowUpItem(
  private val state: SettingsUiState,
  private val callbacks: SettingsCallbacks,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Shows state.followUp and hands each change to onFollowUpChanged; this item keeps no state.
    SettingsToggleRow(
      stringResource(R.string.settings_follow_up),
      state.followUp,
      callbacks.onFollowUpChanged,
    )
  }
}
