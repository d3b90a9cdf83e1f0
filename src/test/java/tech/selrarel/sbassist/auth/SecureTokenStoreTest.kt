/*
 * Saves credentials through one SecureTokenStore, reads the stored envelope straight from
 * SharedPreferences and loads it back through a new store, as after a restart. Changing one
 * character of the envelope must then make load return null and clear the stored device id.
 */
package tech.selrarel.sbassist.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.selrarel.sbassist.AppHarness

/** The paired session survives in the token store: its keystore envelope reads back what it wrote. */
@RunWith(RobolectricTestRunner::class)
class SecureTokenStoreTest {
    @Test
    fun savedSessionLoadsBackAndATamperedEnvelopeIsCleared() {
        AppHarness.freshProcess()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val credentials = MobileCredentials("sbm1_dev_1." + "t".repeat(40), "dev_1", "Pixel 9", 1_000L)
        // The base URL has capitals and a trailing slash; the loaded session's URL comes back in
        // lower case and without the slash.
        SecureTokenStore.create(context).save("https://Srv.Test:8443/", credentials)
        val prefs = context.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE)
        val envelope = prefs.getString(MOBILE_TOKEN_CIPHERTEXT_KEY, null)!!
        // The envelope does not hold the token text in the clear.
        assertFalse(envelope.contains(credentials.token))
        // A new store (as after a restart) reads it with the key kept in the keystore.
        assertEquals(MobileSession("https://srv.test:8443", credentials), SecureTokenStore.create(context).load())

        // A plain http base URL is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            SecureTokenStore.create(context).save("http://srv.test", credentials)
        }
        // i points two characters past the first colon. Swapping A and B always changes that
        // character, whatever it was.
        val i = envelope.indexOf(':') + 2
        val tampered = envelope.replaceRange(i, i + 1, if (envelope[i] == 'A') "B" else "A")
        prefs.edit().putString(MOBILE_TOKEN_CIPHERTEXT_KEY, tampered).commit()
        assertNull(SecureTokenStore.create(context).load())
        // A failed load also removes the stored device id.
        assertNull(prefs.getString(MOBILE_DEVICE_ID_KEY, null))
    }
}
