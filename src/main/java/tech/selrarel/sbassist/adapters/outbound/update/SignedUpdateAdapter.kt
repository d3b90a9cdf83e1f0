/*
 * Runs one update pass: it checks for an update, downloads the package only when the decision is
 * AVAILABLE, then opens the installer on the downloaded file. The steps are three injected
 * functions, so the flow runs unchanged against any functions supplied. The public Context
 * constructor wires them to UpdateClient and UpdateInstaller. Every check decision and launch
 * result maps to one SignedUpdateResult.
 */
package tech.selrarel.sbassist.adapters.outbound.update

import android.content.Context
import java.io.File
import tech.selrarel.sbassist.update.CheckedUpdate
import tech.selrarel.sbassist.update.InstallLaunchResult
import tech.selrarel.sbassist.update.UpdateClient
import tech.selrarel.sbassist.update.UpdateDecision
import tech.selrarel.sbassist.update.UpdateInstaller
import tech.selrarel.sbassist.update.UpdateManifest

internal class SignedUpdateAdapter(
    private val check: () -> CheckedUpdate,
    private val download: (UpdateManifest, (Int) -> Unit) -> File,
    private val install: (File) -> InstallLaunchResult,
) {
    /**
     * The installer lambda receives the application context, while UpdateClient gets the context
     * exactly as passed.
     */
    constructor(context: Context) : this(
        client = UpdateClient(context),
        context = context.applicationContext,
    )

    private constructor(
        client: UpdateClient,
        context: Context,
    ) : this(
        check = { client.check() },
        download = { manifest, onProgress -> client.download(manifest, onProgress) },
        install = { apk -> UpdateInstaller.launch(context, apk) },
    )

    /**
     * onProgress is only forwarded to download, so it is never called unless an update is
     * available; exceptions from any step are not caught here.
     */
    fun checkAndInstall(onProgress: (Int) -> Unit = {}): SignedUpdateResult {
        val checked = check()
        return when (checked.decision) {
            UpdateDecision.CURRENT -> SignedUpdateResult.CURRENT
            UpdateDecision.INVALID_SIGNATURE -> SignedUpdateResult.INVALID_SIGNATURE
            UpdateDecision.UNSUPPORTED_MIGRATION -> SignedUpdateResult.UNSUPPORTED_MIGRATION
            UpdateDecision.AVAILABLE -> {
                val apk = download(checked.manifest, onProgress)
                // This when has no else branch, so a new InstallLaunchResult value must be mapped
                // here before the code compiles.
                when (install(apk)) {
                    InstallLaunchResult.INSTALLER_OPENED -> SignedUpdateResult.INSTALLER_OPENED
                    InstallLaunchResult.UNKNOWN_SOURCES_SETTINGS_OPENED -> {
                        SignedUpdateResult.UNKNOWN_SOURCES_SETTINGS_OPENED
                    }
                }
            }
        }
    }
}
