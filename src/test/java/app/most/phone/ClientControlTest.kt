/*
 * Checks that ClientControl.compare orders version strings by their numeric parts and returns 1,
 * -1 or 0.
 */
package app.most.phone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientControlTest {
    @Test fun versionsCompareByTheirNumericParts() {
        assertEquals(1, ClientControl.compare("2.10.0", "2.9.9"))
        assertEquals(-1, ClientControl.compare("2.4", "2.4.1"))
        // A missing third part compares as zero, and on the next line a «-beta» suffix makes no
        // difference.
        assertEquals(0, ClientControl.compare("2.4.0", "2.4"))
        assertEquals(0, ClientControl.compare("2.4.1-beta", "2.4.1"))
    }
}
