package tech.selrarel.sbassist.adapters.outbound.network

class SecondBrainHttpRequest(
    val method: String,
    val url: String,
    val path: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
)
