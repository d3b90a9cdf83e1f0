/*
 * Pairs each review route choice with a Swedish display label.
 */
package tech.selrarel.sbassist.presentation

enum class ReviewRouteUi(
    val label: String,
) {
    CAPTURE("Spara"),
    ASK("Fråga"),
    ACT("Agera"),
}
