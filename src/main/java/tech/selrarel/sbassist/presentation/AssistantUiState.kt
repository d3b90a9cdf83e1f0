package tech.selrarel.sbassist.presentation

data class AssistantUiState(
    val status: AssistantUiStatus,
    val headline: String,
    val supportingText: String? = null,
    val transcript: String? = null,
    val response: String? = null,
    val routeLabel: String? = null,
    val selectedReviewRoute: ReviewRouteUi? = null,
    val reviewRoutes: List<ReviewRouteUi> = emptyList(),
    val deviceConfirmationPrompt: String? = null,
    val activities: List<AgentActivityUi> = emptyList(),
    val actions: List<AssistantUiAction> = emptyList(),
) {
    /**
     * REVIEW must list every route in enum order with one selected. Any other status must carry no
     * routes and no selection.
     */
    init {
        if (status == AssistantUiStatus.REVIEW) {
            require(reviewRoutes == ReviewRouteUi.entries)
            // contains(null) is false here, so a null selection fails in REVIEW.
            require(reviewRoutes.contains(selectedReviewRoute))
        } else {
            require(reviewRoutes.isEmpty())
            require(selectedReviewRoute == null)
        }
    }
}
