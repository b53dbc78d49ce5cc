package app.most.phone

import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccessCheckTest {
    @Before fun host() {
        AndroidKeyStoreStandIn.install()
        StandInServer.start()
    }

    @After fun close() = Screens.closeActivities()

    private fun check(link: String): AccessCheck.Result {
        val activity = Screens.launch()
        TunnelAccount.subscription(activity, link)
        val steps = ArrayList<AccessCheck.Step>()
        return AccessCheck.run(AccountAccessBackend(activity, true), steps::add).also {
            assertEquals(AccessCheck.Step.ACCESS, steps.first())
        }
    }

    @Test fun cabinetMadeBySignupPassesBothSteps() {
        val activity = Screens.launch()
        val link = TunnelAccount.signup(activity).getString("subscription")
        val result = check(link)
        assertTrue(result.error?.toString(), result.access && result.connected)
        assertEquals("approved", TunnelAccount.cached(activity).optString("state"))
    }

    @Test fun unknownLinkEndsWithTheServersMessage() {
        val result = check("h2://account/" + "A".repeat(43))
        assertFalse(result.access)
        assertEquals("Ссылка не найдена. Проверьте личную ссылку.", result.error?.message)
    }
}
