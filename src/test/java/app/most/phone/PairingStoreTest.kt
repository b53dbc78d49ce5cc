/*
 * Checks PairingStore's sealed values against an AndroidKeyStoreStandIn installed afresh before
 * each test. A value reads back as it was saved, and saving an empty value makes it read back
 * empty. Once the key is lost, the strict readers throw IOException while loadValue returns an
 * empty string.
 */
package app.most.phone

import android.content.Context
import java.io.IOException
import java.security.KeyStore
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test fun valueRoundTripsAndEmptyErases() {
        PairingStore.saveValue(context, "subscription", "h2://account/value")
        assertEquals("h2://account/value", PairingStore.requireReadable(context, "subscription"))
        PairingStore.saveValue(context, "subscription", "")
        assertEquals("", PairingStore.requireReadable(context, "subscription"))
    }

    @Test fun valueSealedUnderALostKeyCannotBeRead() {
        PairingStore.saveValue(context, "device-secret", "secret")
        // Deleting the keystore entry under this alias leaves the sealed value with no key to open
        // it.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("H2.PairingStore.v1")
        assertThrows(IOException::class.java) { PairingStore.requireReadable(context, "device-secret") }
        assertThrows(IOException::class.java) { PairingStore.requireIdentityReadable(context) }
        // loadValue hides the same failure that requireReadable reports.
        assertEquals("", PairingStore.loadValue(context, "device-secret"))
    }
}
