package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tech.selrarel.sbassist.R

internal class SettingsDeviceItem(
  private val state: SettingsUiState,
  private val callbacks: SettingsCallbacks,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Shows the device title, the current pairing label and a manage action that calls onPairing.
    SettingsValueRow(
      stringResource(R.string.settings_device),
      pairingLabel(state.pairing),
      stringResource(R.string.settings_pairing_manage),
      callbacks.onPairing,
    )
  }
}
