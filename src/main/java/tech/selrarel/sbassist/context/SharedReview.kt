/*
 * Parsed share result: fixed prompt text plus sanitized context, flagged for review by default.
 */
package tech.selrarel.sbassist.context

import tech.selrarel.sbassist.domain.context.MobileTurnContext

data class SharedReview(
    val reviewText: String,
    val context: MobileTurnContext,
    val requiresReview: Boolean = true,
)
