package tech.selrarel.sbassist.adapters.outbound.network

/** A failed Second Brain API call, classified by [failure]; [status] is the HTTP status when one arrived. */
internal class SecondBrainApiException(
    val failure: ApiFailure,
    val status: Int? = null,
    cause: Throwable? = null,
) : Exception(cause)
