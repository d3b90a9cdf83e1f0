/*
 * Groups providers, phone tools and server tools for display; every list defaults to empty.
 */
package tech.selrarel.sbassist.presentation.tools

data class ToolInventoryUi(
    val providers: List<ProviderAvailabilityUi> = emptyList(),
    val phoneTools: List<ToolCapabilityUi> = emptyList(),
    val serverTools: List<ToolCapabilityUi> = emptyList(),
) {
    /**
     * True only when all three lists are empty.
     */
    fun isEmpty(): Boolean = providers.isEmpty() && phoneTools.isEmpty() && serverTools.isEmpty()
}
