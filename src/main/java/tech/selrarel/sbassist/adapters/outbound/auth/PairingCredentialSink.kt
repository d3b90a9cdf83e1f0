/*
 * Outbound port that stores credentials and reports the current device name per server origin.
 */
package tech.selrarel.sbassist.adapters.outbound.auth

import tech.selrarel.sbassist.auth.MobileCredentials

interface PairingCredentialSink {
    fun currentDeviceName(serverOrigin: String): String?
    fun save(serverOrigin: String, credentials: MobileCredentials)
}
