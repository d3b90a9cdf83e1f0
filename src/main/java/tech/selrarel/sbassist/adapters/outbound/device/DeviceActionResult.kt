package tech.selrarel.sbassist.adapters.outbound.device

/** Outcome of a device action: a status word plus optional detail. */
data class DeviceActionResult(
    val status: String,
    val detail: String?,
) {
    companion object {
        /**
         * The status words are fixed strings: done, failed, denied, unsupported.
         */
        fun done(detail: String? = null) = DeviceActionResult("done", detail)
        fun failed(detail: String) = DeviceActionResult("failed", detail)
        fun denied(detail: String? = null) = DeviceActionResult("denied", detail)
        fun unsupported(detail: String? = null) = DeviceActionResult("unsupported", detail)
        /**
         * A shared instance with a null detail.
         */
        val UNSUPPORTED = unsupported()
    }
}
