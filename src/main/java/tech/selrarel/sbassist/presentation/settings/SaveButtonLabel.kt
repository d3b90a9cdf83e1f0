package tech.selrarel.sbassist.presentation.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tech.selrarel.sbassist.R

/**
 * Shows settings_saving while a save runs, settings_save otherwise.
 */
@Composable
internal fun SaveButtonLabel(state: SettingsUiState) {
    Text(stringResource(if (state.saving) R.string.settings_saving else R.string.settings_save))
}
