/*
 * Starts pairing for a device name, then polls its status by passing back the PairingStart it
 * returned.
 */
package tech.selrarel.sbassist.ports

import tech.selrarel.sbassist.auth.PairingStart
import tech.selrarel.sbassist.auth.PairingStatus

interface PairingRemotePort {
    fun startPairing(deviceName: String): PairingStart

    fun pollPairing(start: PairingStart): PairingStatus
}
