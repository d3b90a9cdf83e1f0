/*
 * Shows a string as Material 3 titleMedium text in the theme's onPrimaryContainer color, padded 18
 * dp on every side.
 */
package tech.selrarel.sbassist.presentation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class TitleTextContent(private val text: String) {
    /**
     * Calling an instance, e.g. TitleTextContent("Hi")(), emits the text.
     */
    @Composable
    operator fun invoke() = Text(
        text = text,
        modifier = Modifier.padding(18.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.titleMedium,
    )
}
