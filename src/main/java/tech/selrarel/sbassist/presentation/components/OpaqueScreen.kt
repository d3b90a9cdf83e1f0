/*
 * Wraps composable content in a full-size surface painted with the theme background color, so
 * whatever lies beneath is covered.
 */
package tech.selrarel.sbassist.presentation.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun OpaqueScreen(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Full size is added after the caller's modifier.
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        content()
    }
}
