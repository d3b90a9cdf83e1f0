/*
 * Model size tiers, each with a stored key and a display label.
 */
package tech.selrarel.sbassist

enum class LocalModelTier(val persisted: String, val label: String) {
    FAST("fast", "Snabb"),
    QUALITY("quality", "Noggrann");

    companion object {
        /**
         * An unknown or null key falls back to FAST.
         */
        fun fromPersisted(value: String?): LocalModelTier =
            entries.firstOrNull { it.persisted == value } ?: FAST
    }
}
