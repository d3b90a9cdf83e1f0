/*
 * Covers the update path: the check in settings, signature checks on a manifest and launching the
 * installer. The first test expects the settings check to end in a visible failure. It then shows
 * that a manifest whose signature the built-in public key did not produce is refused both by the
 * verifier and by download. The second test writes a small APK into the cache and shows
 * UpdateInstaller.launch choosing between the unknown-sources settings page and the package
 * installer, depending on whether the app may request installs.
 */
package tech.selrarel.sbassist

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.selrarel.sbassist.update.InstallLaunchResult
import tech.selrarel.sbassist.update.UpdateClient
import tech.selrarel.sbassist.update.UpdateDecision
import tech.selrarel.sbassist.update.UpdateInstaller
import tech.selrarel.sbassist.update.UpdateManifest
import tech.selrarel.sbassist.update.UpdateVerifier
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class UpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** The fixed update host can't be reached here, and no manifest this app's key did not sign gets through. */
    @Test
    fun theCheckShowsItsOutcomeAndAManifestTheKeyDidNotSignIsRefused() {
        val app = AppHarness()
        app.click("Öppna inställningar")
        app.click("Sök efter uppdatering")
        // The check ends in a failure, and the screen also says that no installation was started.
        app.await { app.hasText("Uppdateringen misslyckades") }
        assertTrue(app.hasText("Ingen installation startades."))
        app.close()

        // The signature is 64 bytes all set to 7, Base64-encoded, so the app's key cannot have
        // produced it.
        val manifest = UpdateManifest(
            99, "9.9", "https://downloads.example/dl-6cc76fe5/sb-assist-99.apk", 1, "0".repeat(64), 1, "",
            Base64.getEncoder().encodeToString(ByteArray(64) { 7 }),
        )
        val verifier = UpdateVerifier(UpdateClient.UPDATE_PUBLIC_KEY_X509_BASE64)
        assertEquals(UpdateDecision.INVALID_SIGNATURE, verifier.decision(manifest, 1))
        // A wrong signature and an empty one both give INVALID_SIGNATURE.
        assertEquals(UpdateDecision.INVALID_SIGNATURE, verifier.decision(manifest.copy(signature = ""), 1))
        // download refuses the same manifest by throwing IllegalStateException.
        assertThrows(IllegalStateException::class.java) { UpdateClient(context).download(manifest) }
    }

    @Test
    fun theInstallerOpensThroughTheFileProviderOrTheUnknownSourcesSetting() {
        // The APK only has to exist under cacheDir/updates; its four bytes are never read as a
        // package in this test.
        val apk = File(context.cacheDir, "updates/sb-assist-2.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4)) }
        val packages = shadowOf(context.packageManager)

        packages.setCanRequestPackageInstalls(false)
        // When the app may not request installs, launch opens the unknown-sources page for this
        // package, with data "package:" followed by the package name.
        assertEquals(InstallLaunchResult.UNKNOWN_SOURCES_SETTINGS_OPENED, UpdateInstaller.launch(context, apk))
        // nextStartedActivity takes the started intents one at a time, so each launch's intent is
        // read right after that launch.
        val settings = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${context.packageName}", settings.dataString)

        packages.setCanRequestPackageInstalls(true)
        assertEquals(InstallLaunchResult.INSTALLER_OPENED, UpdateInstaller.launch(context, apk))
        val install = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The content URI's authority is the package name plus ".updates", and its path repeats
        // the APK's place under the cache, updates/sb-assist-2.apk. The read-grant flag lets the
        // installer open the file.
        assertEquals("content://${context.packageName}.updates/updates/sb-assist-2.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
