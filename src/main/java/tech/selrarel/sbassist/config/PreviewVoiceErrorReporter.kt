/*
 * Shows a fixed information dialog telling the user that a voice preview could not be played.
 */
package tech.selrarel.sbassist.config

internal class PreviewVoiceErrorReporter(private val viewModel: AssistantHostViewModel) {
    suspend operator fun invoke() {
        viewModel.showInformation(
            "Kunde inte provlyssna",
            "Rösten kunde inte spelas upp. Kontrollera anslutningen eller välj Samsung/Android-rösten.",
        )
    }
}
