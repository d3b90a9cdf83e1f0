/*
 * Draws one option's label in a row, comparing the option's id with the dialog's selectedId to
 * choose the text. Each instance keeps its option and dialog together for the composable call.
 */
package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SettingsDialogChoiceLabel(
  private val option: SettingsChoiceOption,
  private val dialog: SettingsDialogUi.Choices,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // The currently selected choice is prefixed with a check mark.
    val selected = option.id == dialog.selectedId
    Text(if (selected) "✓ ${option.label}" else option.label)
  }
}
