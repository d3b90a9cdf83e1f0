package tech.selrarel.sbassist.adapters.outbound.device

import tech.selrarel.sbassist.requiresDeviceConfirmation

/** Ask the user to confirm the call unless the policy skips device confirmation. */
internal suspend fun callConfirmation(
    confirm: suspend (String, String) -> Boolean,
    display: String,
    number: String,
): Boolean {
    // When policy skips "call" confirmation, the call is approved and confirm is never invoked.
    if (!requiresDeviceConfirmation("call")) return true
    // The prompt names both contact and number so the user can check the target.
    val utterance = "Vill du att jag ringer $display på $number?"
    val cardTitle = "Ringa $display?"
    return confirm(utterance, cardTitle)
}
