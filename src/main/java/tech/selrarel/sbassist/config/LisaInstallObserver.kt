package tech.selrarel.sbassist.config

internal class LisaInstallObserver(
    private val result: Result<*>,
    private val viewModel: AssistantHostViewModel,
) {
    suspend operator fun invoke() {
        // On success the voice (ttsMode) becomes the built-in one. Settings are republished either
        // way, before any error dialog.
        if (result.isSuccess) {
            viewModel.draftSettings = viewModel.draftSettings.copy(
                ttsMode = "builtin",
            )
            viewModel.publishSettings()
        } else {
            viewModel.publishSettings()
            viewModel.showInformation(
                "Lisa kunde inte installeras",
                "Röstpaketet kunde inte verifieras. Android/Samsung fortsätter fungera lokalt; försök igen när anslutningen är stabil.",
            )
        }
    }
}
