package tech.selrarel.sbassist.adapters.outbound.network

import java.io.Closeable
import java.io.InputStream

/** Header names are lower case. Closing the response closes the body; cancel drops the connection. */
class SecondBrainHttpResponse(
    val status: Int,
    val headers: Map<String, List<String>>,
    val body: InputStream,
    val cancel: () -> Unit,
) : Closeable {
    override fun close() {
        body.close()
    }
}
