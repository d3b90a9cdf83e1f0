/*
 * Lists the app's main tabs, each with a Swedish label and a glyph.
 */
package tech.selrarel.sbassist.presentation

enum class AssistantDestination(
    val label: String,
    val glyph: String,
) {
    ASSISTANT("Assistent", "●"),
    HISTORY("Historik", "◷"),
    TOOLS("Verktyg", "◇"),
}
