package tech.selrarel.sbassist

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import tech.selrarel.sbassist.adapters.outbound.persistence.AndroidSettingsRepository
import tech.selrarel.sbassist.auth.HttpPairingTransport
import tech.selrarel.sbassist.auth.MobileAuthClient
import tech.selrarel.sbassist.auth.PairingStatus
import tech.selrarel.sbassist.auth.SecureTokenStore
import tech.selrarel.sbassist.stubs.server.SecondBrainStandIn
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The stand-in server, started once per test JVM; the JVM trusts its certificate as the start command's JVM does. */
object ServerHarness {
    val server: SecondBrainStandIn by lazy {
        SecondBrainStandIn.start(0, File("target/second-brain-standin")).also { trust(it) }
    }

    private fun trust(server: SecondBrainStandIn) {
        val store = KeyStore.getInstance("PKCS12").apply {
            server.trustStore.inputStream().use { load(it, server.trustStorePassword.toCharArray()) }
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val context = SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }

    /** Points the app's server-origin setting at the stand-in, as a user would in settings. */
    fun useServer() {
        val settings = AndroidSettingsRepository(ApplicationProvider.getApplicationContext<Context>())
        settings.save(settings.load().copy(serverOrigin = server.origin))
    }

    /** Pairs through the app's own pairing client and stores the credentials as the pairing sink does. */
    fun pair(deviceName: String = "Testtelefon") {
        useServer()
        val client = MobileAuthClient(HttpPairingTransport(server.origin))
        val start = client.startPairing(deviceName)
        val approved = client.pollPairing(start) as PairingStatus.Approved
        SecureTokenStore.create(ApplicationProvider.getApplicationContext<Context>()).save(server.origin, approved.credentials)
    }
}
