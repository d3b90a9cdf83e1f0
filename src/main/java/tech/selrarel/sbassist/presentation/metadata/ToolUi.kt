/*
 * Tool kinds with display labels; some names match CapabilityUi entries, but the two enums are
 * separate types.
 */
package tech.selrarel.sbassist.presentation.metadata

enum class ToolUi(val label: String) {
    TODO("Todo"),
    ROTE("Rote"),
    KNOWLEDGE_COLLECTOR("Knowledge Collector"),
    WEB_SEARCH("Webbsökning"),
    FILES("Filer"),
    SUBAGENT("Delagent"),
    PHONE("Telefon"),
    OTHER("Verktyg"),
}
