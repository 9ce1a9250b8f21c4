package build.appside

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppsideTest {
    private val back = "mygame://appside/return"
    private val sdk = Appside(RuntimeEnvironment.getApplication(), "")
    private fun refused(call: () -> Any) = assertThrows(IllegalArgumentException::class.java, call::invoke)

    @Test fun configureRefusesLiveAndBadStoreIds() {
        assertEquals("Live unavailable", refused { sdk.configure("my-game", "live", back) }.message)
        refused { sdk.configure("My game", returnURL = back) }
    }
}
