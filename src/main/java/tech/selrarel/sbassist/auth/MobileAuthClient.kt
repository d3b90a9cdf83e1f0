/*
 * Runs the pairing protocol over a PairingTransport. startPairing posts the trimmed device name
 * and expects 201. pollPairing sends the verifier from that start result as a header and expects
 * 200. A 404 from polling maps to NotFound. Any other unexpected status becomes a
 * PairingApiException.
 */
package tech.selrarel.sbassist.auth

import tech.selrarel.sbassist.ports.PairingRemotePort

/**
 * Network-facing pairing client.
 */
class MobileAuthClient(private val transport: PairingTransport) : PairingRemotePort {
    override fun startPairing(deviceName: String): PairingStart {
        val normalizedName = deviceName.trim()
        // Length is checked after trimming, so "  Phone " passes as "Phone" with 5 characters.
        require(normalizedName.length in 1..64) { "Enhetsnamnet måste vara 1–64 tecken." }
        val response = transport.execute(
            PairingHttpRequest(
                method = "POST",
                path = "/api/mobile/pair/start",
                body = mapOf("deviceName" to normalizedName),
            ),
        )
        if (response.status != 201) throw response.toApiException()
        return PairingProtocol.parseStart(response.body)
    }

    override fun pollPairing(start: PairingStart): PairingStatus {
        val response = transport.execute(
            PairingHttpRequest(
                method = "GET",
                path = "/api/mobile/pair/${start.pairingId}/status",
                headers = mapOf("X-Pairing-Verifier" to start.verifier),
            ),
        )
        if (response.status == 404) return PairingStatus.NotFound
        if (response.status != 200) throw response.toApiException()
        return PairingProtocol.parseStatus(response.body)
    }

    private fun PairingHttpResponse.toApiException(): PairingApiException = PairingApiException(
        status = status,
        code = (body["error"] as? String)?.takeIf { it.matches(SAFE_ERROR_CODE) } ?: "unexpected_response",
    )

    private companion object {
        val SAFE_ERROR_CODE = Regex("")
    }
}
