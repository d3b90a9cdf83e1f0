/*
 * Capability categories, each paired with the fixed label the interface shows.
 */
package tech.selrarel.sbassist.presentation.metadata

enum class CapabilityUi(val label: String) {
    PHONE_ACTIONS("Telefonåtgärder"),
    TODO("Todo"),
    ROTE("Rote"),
    KNOWLEDGE_COLLECTOR("Knowledge Collector"),
    OTHER("Övriga verktyg"),
}
