/*
 * Thrown by readBounded past its byte limit; callers report PROTOCOL.
 */
package tech.selrarel.sbassist.adapters.outbound.network

internal class ResponseTooLarge : Exception()
