/*
 * Names the interaction modes, each with a stored key and a display label.
 */
package tech.selrarel.sbassist.domain.mode

enum class InteractionMode(val persisted: String, val label: String) {
    AUTO("auto", "Auto"),
    CAPTURE("capture", "Fånga"),
    ASK("ask", "Fråga"),
    ACT("act", "Agera");

    companion object {
        /**
         * Null or unknown stored keys fall back to AUTO.
         */
        fun fromPersisted(value: String?): InteractionMode =
            entries.firstOrNull { it.persisted == value } ?: AUTO
    }
}
