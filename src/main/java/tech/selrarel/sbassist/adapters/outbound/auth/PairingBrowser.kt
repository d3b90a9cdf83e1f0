/*
 * Outbound port for opening a pairing URL.
 */
package tech.selrarel.sbassist.adapters.outbound.auth

interface PairingBrowser {
    fun open(url: String)
}
