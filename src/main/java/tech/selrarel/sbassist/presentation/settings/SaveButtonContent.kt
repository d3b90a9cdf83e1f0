/*
 * Renders the settings screen's full-width save button, disabled while saving, with a
 * caller-supplied accessibility description and a label drawn from the same state.
 */
package tech.selrarel.sbassist.presentation.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun SaveButtonContent(
    callbacks: SettingsCallbacks,
    state: SettingsUiState,
    saveDescription: String,
) {
    // While state.saving is true the button ignores clicks, so onSave cannot fire again mid-save.
    val enabled = !state.saving
    val modifier =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .heightIn(min = 52.dp)

    // Re-created only when the description text changes
    val parametricSemantics = remember(saveDescription) {
        // The explicit receiver type makes the remembered value a semantics block that
        // Modifier.semantics accepts directly, so recompositions reuse one lambda instance.
        val properties: SemanticsPropertyReceiver.() -> Unit = { contentDescription = saveDescription }
        properties
    }

    Button(
        onClick = callbacks.onSave,
        modifier = modifier.semantics(mergeDescendants = false, properties = parametricSemantics),
        enabled = enabled,
    ) {
        SaveButtonLabel(state)
    }
}
