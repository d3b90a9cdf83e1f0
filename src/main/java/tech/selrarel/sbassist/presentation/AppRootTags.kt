/*
 * Groups nine constant string identifiers, each prefixed with assistant_, for the assistant's
 * root, route, review editor, microphone, status, transcript, response, activity and action area.
 */
package tech.selrarel.sbassist.presentation

object AppRootTags {
    const val ROOT = "assistant_root"
    const val ROUTE = "assistant_route"
    const val REVIEW_EDITOR = "assistant_review_editor"
    const val MICROPHONE = "assistant_microphone"
    const val STATUS = "assistant_status"
    const val TRANSCRIPT = "assistant_transcript"
    const val RESPONSE = "assistant_response"
    const val ACTIVITY = "assistant_activity"
    const val ACTION_AREA = "assistant_action_area"
}
