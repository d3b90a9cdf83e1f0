package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SettingsDialogItemContent(
  private val items: List<Any>,
  private val callbacks: SettingsCallbacks,
  private val dialog: SettingsDialogUi,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Every item must be a SettingsChoiceOption, or this cast throws ClassCastException.
    val option = items[index] as SettingsChoiceOption
    // Keyed on callbacks and option, so recomposition reuses the same click handler.
    val onClick = remember(callbacks, option) { SettingsDialogChoiceAction(callbacks, option) }
    OutlinedButton(
      onClick = onClick,
      modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
      content = { SettingsDialogChoiceLabel(option, dialog).invoke(this) },
    )
  }
}
