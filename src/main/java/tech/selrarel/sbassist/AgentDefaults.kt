package tech.selrarel.sbassist

import tech.selrarel.sbassist.config.providerId
import tech.selrarel.sbassist.config.providerWire

/** Defaults for the agent the server runs a turn with. */
object AgentDefaults {
    /** The stored provider as its wire id; an absent or unknown provider becomes the default, "codex". */
    fun provider(value: String?): String = providerWire(providerId(value.orEmpty().trim()))
}
