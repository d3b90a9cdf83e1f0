package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tech.selrarel.sbassist.R

internal class SettingsLockedItem(
  private val state: SettingsUiState,
  private val callbacks: SettingsCallbacks,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Shows state.allowWhileLocked and hands each change to onAllowWhileLockedChanged; nothing is
    // kept here.
    SettingsToggleRow(
      stringResource(R.string.settings_locked),
      state.allowWhileLocked,
      callbacks.onAllowWhileLockedChanged,
    )
  }
}
