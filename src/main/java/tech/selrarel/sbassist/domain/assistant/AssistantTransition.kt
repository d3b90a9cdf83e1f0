/*
 * Holds the resulting AssistantState together with any effects, defaulting to none.
 */
package tech.selrarel.sbassist.domain.assistant

data class AssistantTransition(
  val state: AssistantState,
  val effects: List<AssistantEffect> = emptyList(),
)
