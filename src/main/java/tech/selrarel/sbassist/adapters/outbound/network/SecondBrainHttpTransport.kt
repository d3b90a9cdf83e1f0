package tech.selrarel.sbassist.adapters.outbound.network

/** Blocking call that returns the response directly; the caller closes it. */
interface SecondBrainHttpTransport {
    fun execute(request: SecondBrainHttpRequest): SecondBrainHttpResponse
}
