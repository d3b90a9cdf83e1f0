package tech.selrarel.sbassist.adapters.outbound.device

import tech.selrarel.sbassist.requiresDeviceConfirmation

/** Ask the user to confirm the message unless the policy skips device confirmation. */
internal suspend fun smsSendConfirmation(
    confirm: suspend (String, String) -> Boolean,
    display: String,
    number: String,
    message: String,
): Boolean {
    // When policy skips "sms_send" confirmation, sending is approved without invoking confirm.
    if (!requiresDeviceConfirmation("sms_send")) return true
    // The message body is quoted after a blank line so the exact text is shown before sending.
    val utterance = "Skicka sms till $display ($number):\n\n" +
        "\"$message\""
    val cardTitle = "SMS till $display"
    return confirm(utterance, cardTitle)
}
