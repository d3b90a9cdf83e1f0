/*
 * Thrown by PairingProtocol's fail, and a subtype of IllegalArgumentException, so a catch of that
 * type also takes it.
 */
package tech.selrarel.sbassist.auth

class PairingProtocolException(message: String) : IllegalArgumentException(message)
