package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tech.selrarel.sbassist.R

internal class SettingsVersionItem(private val state: SettingsUiState) :
  @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // settings_version must take one format argument, filled with state.versionLabel; unlike the
    // other rows, this text has no click action.
    Text(
      text = stringResource(R.string.settings_version, state.versionLabel),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelLarge,
    )
  }
}
