package tech.selrarel.sbassist.domain.history

/** Confirmation outcome recorded for a historical action. */
enum class HistoryConfirmation {
    /**
     * Reordering entries changes their ordinals and compareTo results.
     */
    NOT_REQUIRED,
    APPROVED,
    DENIED,
    UNKNOWN,
}
