/*
 * Holds the phone and server tool capability lists together with the epoch-millisecond time they
 * were checked.
 */
package tech.selrarel.sbassist.ports

import tech.selrarel.sbassist.domain.catalog.ToolCapabilityRecord

data class CapabilitySnapshot(
    val phoneTools: List<ToolCapabilityRecord>,
    val serverTools: List<ToolCapabilityRecord>,
    val checkedAtEpochMillis: Long,
)
