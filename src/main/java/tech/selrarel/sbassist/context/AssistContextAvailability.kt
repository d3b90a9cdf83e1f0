/*
 * Reports how much the store holds without exposing the content itself.
 */
package tech.selrarel.sbassist.context

data class AssistContextAvailability(
    val itemCount: Int,
    val hasScreenshot: Boolean,
)
