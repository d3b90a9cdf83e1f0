/*
 * Renders a tool-availability screen as one LazyColumn driven by a ToolsUiState. The header
 * subtitle and the body both branch on the same state. Loading shows a spinner. Empty and Content
 * add a refresh button. Error shows the error message, then the cached inventory under its own
 * heading when one exists. Inventory rendering goes through inventoryItems, which emits three
 * titled sections, each with a placeholder line when its list is empty; onRetry reaches only the
 * refresh button, so the Loading state offers no retry.
 */
package tech.selrarel.sbassist.presentation.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ToolsScreen(state: ToolsUiState, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
        // The header item is emitted for every state, so the title and subtitle always stay first
        // in the list.
        item {
            Text(
                text = "Verktyg",
                style = MaterialTheme.typography.headlineLarge,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = when (state) {
                    ToolsUiState.Loading -> "Kontrollerar verklig tillgänglighet …"
                    ToolsUiState.Empty -> "Inga verifierade verktyg rapporterades."
                    is ToolsUiState.Content -> if (state.stale) "Visar senast verifierade status." else "Vad assistenten kan använda just nu."
                    is ToolsUiState.Error -> state.kind.title
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        when (state) {
            ToolsUiState.Loading -> item { CircularProgressIndicator(modifier = Modifier.padding(top = 12.dp)) }
            ToolsUiState.Empty -> {
                item { EmptyCapability("Tjänsten svarade utan att rapportera några verktygsstatusar.") }
                item { RefreshButton(onRetry) }
            }
            is ToolsUiState.Content -> {
                inventoryItems(state.inventory)
                item { RefreshButton(onRetry) }
            }
            is ToolsUiState.Error -> {
                item {
                    Text(
                        text = state.kind.message,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // With no cached inventory the error state shows just the message and the refresh
                // button.
                state.cached?.let { cached ->
                    item {
                        Text(
                            text = "Senast kända status",
                            color = MaterialTheme.colorScheme.tertiary,
                            modifier = Modifier.semantics { heading() },
                        )
                    }
                    inventoryItems(cached)
                }
                item { RefreshButton(onRetry) }
            }
        }
    }
}

/**
 * Keys are prefixed per section, so the same id in two lists stays unique in the LazyColumn
 * (provider "x" and phone tool "x" become "provider:x" and "phone:x"). Ids must still be unique
 * within each list, because LazyColumn rejects duplicate keys.
 */
private fun LazyListScope.inventoryItems(inventory: ToolInventoryUi) {
    item { SectionTitle("AI-tjänster") }
    if (inventory.providers.isEmpty()) item { EmptyCapability("Ingen AI-tjänst rapporterades.") }
    else items(inventory.providers, key = { "provider:${it.id}" }) { ProviderCard(it) }

    item { SectionTitle("Åtgärdsområden") }
    if (inventory.phoneTools.isEmpty()) item { EmptyCapability("Inga telefonverktyg rapporterades.") }
    else items(inventory.phoneTools, key = { "phone:${it.id}" }) { CapabilityCard(it) }

    item { SectionTitle("Molnåtgärder") }
    if (inventory.serverTools.isEmpty()) item { EmptyCapability("Molntjänsten rapporterade inga aktiva verktygsområden.") }
    else items(inventory.serverTools, key = { "server:${it.id}" }) { CapabilityCard(it) }
}

/**
 * heightIn keeps the button at least 48dp tall even if its text is shorter, and the semantics
 * description gives screen readers a fuller label than the visible text.
 */
@Composable
private fun RefreshButton(onRetry: () -> Unit) = Button(
    onClick = onRetry,
    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Uppdatera verktygsstatus" },
) { Text("Uppdatera") }

@Composable private fun SectionTitle(text: String) = Text(text = text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 10.dp).semantics { heading() })

@Composable
private fun ProviderCard(provider: ProviderAvailabilityUi) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(provider.provider.label, style = MaterialTheme.typography.titleMedium)
            // listOfNotNull drops absent parts before joining; with model label "M", no plan and
            // phoneTools false, the line is "Standard: M · " followed by the quota label. ifEmpty
            // replaces the line only when the joined string comes out empty.
            Text(listOfNotNull(provider.model?.label?.let { "Standard: $it" }, provider.plan?.label, provider.quota.label, if (provider.phoneTools) "Telefonverktyg" else null).joinToString(" · ").ifEmpty { "Ingen modellinformation" }, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The line gets the secondary colour only when access is AVAILABLE and quota is not
            // EXHAUSTED. An available provider with exhausted quota is therefore drawn in the
            // error colour.
            Text(listOf(provider.credential.label, provider.authentication.label, provider.access.label).joinToString(" · "), color = if (provider.access == OperationalAccessUi.AVAILABLE && provider.quota != QuotaStatusUi.EXHAUSTED) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error)
            // A null catalog or modelCount is omitted; modelCount 3 appears as "3 modeller".
            Text(listOfNotNull(provider.runtime.label, provider.providerStatus.label, provider.catalog?.label, provider.modelCount?.let { "$it modeller" }).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun CapabilityCard(tool: ToolCapabilityUi) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text column all the width the label does not use, keeping the
            // availability label at the row's end.
            Column(Modifier.weight(1f)) {
                Text(tool.capability.label, style = MaterialTheme.typography.titleMedium)
                // A null toolCount omits the count line entirely rather than showing zero.
                tool.toolCount?.let { Text("$it verktyg", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            AvailabilityLabel(tool.availability)
        }
    }
}

/**
 * Every availability other than AVAILABLE is drawn in the error colour.
 */
@Composable
private fun AvailabilityLabel(availability: AvailabilityUi) = Text(
    text = availability.label,
    color = if (availability == AvailabilityUi.AVAILABLE) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
    style = MaterialTheme.typography.labelLarge,
    modifier = Modifier.padding(start = 12.dp),
)

/**
 * Serves both for an empty section and for a response that reported nothing at all.
 */
@Composable private fun EmptyCapability(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
