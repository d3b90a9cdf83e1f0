/*
 * Fetches an update manifest over HTTPS, judges it against the installed version code, and
 * downloads the APK it describes into the app's cache directory. Both check() and download() open
 * connections through open(). Both reject any final URL that left the fixed update host after
 * redirects, and both disconnect in finally. download() re-evaluates the verifier's decision
 * itself, so it does not rely on check() being called first. It then streams into a .part file,
 * has the verifier check the file and atomically renames it. The installed version code is read
 * lazily once and shared by both calls.
 */
package tech.selrarel.sbassist.update

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class UpdateClient(context: Context) {
    private val app = context.applicationContext
    /**
     * Built from the embedded public key and used for every decision this client makes.
     */
    private val verifier = UpdateVerifier(UPDATE_PUBLIC_KEY_X509_BASE64)
    /**
     * Resolved on first use and then reused; API 28 and later read longVersionCode, older releases
     * the deprecated int field.
     */
    private val currentVersionCode: Int by lazy {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    fun check(): CheckedUpdate {
        val connection = open(MANIFEST_URL)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Uppdateringskontroll gav HTTP ${connection.responseCode}")
            }
            // After the response, connection.url is the URL reached after redirects, so this
            // checks where the data actually came from, not where the request started.
            requireOfficialFinalUrl(connection.url)
            // -1 means the length is unknown and is allowed; a declared length above 65,536 bytes,
            // e.g. 70,000, fails before any body is read.
            if (connection.contentLengthLong !in -1L..MAX_MANIFEST_BYTES) {
                throw IllegalStateException("Uppdateringsmanifestet är för stort")
            }
            // Reads one byte past the limit so an oversized body can be detected
            val text = connection.inputStream.use {
                val bytes = readBounded(it, MAX_MANIFEST_BYTES + 1)
                if (bytes.size > MAX_MANIFEST_BYTES) {
                    throw IllegalStateException("Uppdateringsmanifestet är för stort")
                }
                String(bytes, Charsets.UTF_8)
            }
            val manifest = UpdateManifest.parse(text)
            // The decision is returned, not enforced; callers act on it.
            return CheckedUpdate(manifest, verifier.decision(manifest, currentVersionCode))
        } finally {
            connection.disconnect()
        }
    }

    fun download(manifest: UpdateManifest, onProgress: (Int) -> Unit = {}): File {
        // Re-checked here so a manifest that is not AVAILABLE for this version is never
        // downloaded, whatever an earlier check() returned.
        if (verifier.decision(manifest, currentVersionCode) != UpdateDecision.AVAILABLE) {
            throw IllegalStateException("Uppdateringen är inte giltig för denna version")
        }
        val updateDirectory = File(app.cacheDir, "updates").apply { mkdirs() }
        val partial = File(updateDirectory, "sb-assist-${manifest.versionCode}.apk.part")
        val verified = File(updateDirectory, "sb-assist-${manifest.versionCode}.apk")
        // Files left by an earlier attempt at the same version are removed first, so a failed run
        // cannot leave an older verified APK under this name.
        partial.delete()
        verified.delete()
        val connection = open(manifest.apkUrl)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("APK-hämtning gav HTTP ${connection.responseCode}")
            }
            requireOfficialFinalUrl(connection.url)
            // An unknown length is tolerated because the loop below enforces the size; a declared
            // length must equal the manifest's apkSize exactly.
            if (connection.contentLengthLong != -1L && connection.contentLengthLong != manifest.apkSize) {
                throw IllegalStateException("APK-storleken matchar inte manifestet")
            }
            var copied = 0L
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Aborts as soon as the running total exceeds the expected size, before
                        // the excess is written; a short file is left to the verification below.
                        if (copied > manifest.apkSize) {
                            throw IllegalStateException("APK-filen är större än signerad storlek")
                        }
                        output.write(buffer, 0, read)
                        // E.g. 2,500,000 of 10,000,000 bytes gives 25, clamped to 0..100.
                        onProgress((copied * 100 / manifest.apkSize).toInt().coerceIn(0, 100))
                    }
                    // Forces the data to disk before verification and rename, so the renamed
                    // file's contents are durable.
                    output.fd.sync()
                }
            }
            if (!UpdateVerifier.verifyArtifact(partial, manifest)) {
                throw IllegalStateException("APK-filen klarade inte storleks- och checksummeverifieringen")
            }
            // Same-directory atomic rename, so the .apk name only ever refers to a file that
            // passed verification.
            Files.move(
                partial.toPath(),
                verified.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            onProgress(100)
            return verified
        } finally {
            connection.disconnect()
            // Runs on every exit; after a successful move the partial file no longer exists, so
            // this only cleans up failures.
            partial.delete()
        }
    }

    private fun open(raw: String): HttpURLConnection {
        // Timeouts in milliseconds: 10 s to connect, 60 s between reads.
        return (URL(raw).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            // Requests an uncompressed body so Content-Length and the copied byte counts describe
            // the raw payload compared against the manifest.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
        }
    }

    private fun requireOfficialFinalUrl(url: URL) {
        // Accepts only HTTPS to the fixed host with no explicit port; even an explicit :443 fails,
        // since the port is then 443 rather than -1.
        if (url.protocol != "https" || url.host != "updates.example" || url.port != -1) {
            throw IllegalStateException("Uppdateringen omdirigerades utanför den betrodda servern")
        }
    }

    private fun readBounded(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream(minOf(limit, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (output.size() < limit) {
            // Each read asks for at most the remaining allowance, so the result never exceeds
            // limit bytes; with 100 left, only 100 are requested.
            val read = input.read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    companion object {
        const val MANIFEST_URL = "https://updates.example/dl-6cc76fe5/update-manifest.json"
        const val UPDATE_PUBLIC_KEY_X509_BASE64 = "MCowBQYDK2VwAyEAxnL/UOHorsQiysfFPrA5P6iUsIHl3QDs3Rpc3I9IA/4="
        private const val MAX_MANIFEST_BYTES = 64 * 1024
    }
}
