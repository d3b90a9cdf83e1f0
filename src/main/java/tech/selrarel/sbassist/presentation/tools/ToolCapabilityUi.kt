/*
 * Holds one tool capability for display, with its availability and an optional tool count.
 */
package tech.selrarel.sbassist.presentation.tools

import tech.selrarel.sbassist.presentation.metadata.CapabilityUi

data class ToolCapabilityUi(
    val id: String,
    val capability: CapabilityUi,
    val toolCount: Int? = null,
    val availability: AvailabilityUi,
) {
    init {
        // Negative counts throw IllegalArgumentException; null and zero pass.
        require(toolCount == null || toolCount >= 0)
    }
}
