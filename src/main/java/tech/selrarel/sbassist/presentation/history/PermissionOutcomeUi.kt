/*
 * Maps each permission outcome to a Swedish display label; NOT_REQUIRED carries null.
 */
package tech.selrarel.sbassist.presentation.history

enum class PermissionOutcomeUi(val label: String?) {
    NOT_REQUIRED(null),
    GRANTED("Behörighet beviljad"),
    DENIED("Behörighet nekad"),
    UNKNOWN("Behörighetsstatus okänd"),
}
