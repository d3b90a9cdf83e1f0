/*
 * Closed set of results that an inbound intent action can map to; only StartListening carries
 * data, its overlay flag.
 */
package tech.selrarel.sbassist.adapters.inbound

sealed interface InboundCommand {
    data object OpenApp : InboundCommand
    data class StartListening(val overlay: Boolean) : InboundCommand
    data object OpenPairingReturn : InboundCommand
    data object OpenSharedReview : InboundCommand
    data object Ignore : InboundCommand
}
