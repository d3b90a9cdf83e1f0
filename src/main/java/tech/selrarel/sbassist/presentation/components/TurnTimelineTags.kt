/*
 * Holds a shared string constant that names the turn timeline list.
 */
package tech.selrarel.sbassist.presentation.components

object TurnTimelineTags {
    const val LIST = "turn_timeline_list"
}
