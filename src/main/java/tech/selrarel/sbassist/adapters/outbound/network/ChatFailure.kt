package tech.selrarel.sbassist.adapters.outbound.network

import tech.selrarel.sbassist.domain.assistant.FailureCategory

/** Categorised chat failure with a stable code and whether it can be recovered from. */
data class ChatFailure(
    val category: FailureCategory,
    val code: String,
    val recoverable: Boolean,
)
