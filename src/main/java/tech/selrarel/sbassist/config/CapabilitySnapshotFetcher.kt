/*
 * Asks the capability adapter for a fresh snapshot and returns it unchanged, with no caching or
 * retry.
 */
package tech.selrarel.sbassist.config

import tech.selrarel.sbassist.adapters.outbound.provider.ServerCapabilityAdapter
import tech.selrarel.sbassist.ports.CapabilitySnapshot

internal class CapabilitySnapshotFetcher(private val capabilityClient: ServerCapabilityAdapter) {
    suspend operator fun invoke(): CapabilitySnapshot = capabilityClient.refresh()
}
