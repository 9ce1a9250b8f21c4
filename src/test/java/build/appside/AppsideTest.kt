/*
 * Tests for the Appside client against a local StoreServer bound to a random port. Each test gets
 * a client configured with the store id "my-game" and the return URL in back. Tests start a
 * launch, then imitate the browser coming back by passing handle a return link built from the
 * launched page. The server is stopped after every test.
 */
package build.appside

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ExecutionException
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsideTest {
    private val app = RuntimeEnvironment.getApplication()
    private val back = "mygame://appside/return"
    private val server = StoreServer()
    private val sdk = Appside(app, server.url).apply { configure("my-game", returnURL = back) }
    private fun link(page: Uri, status: String) = "$back?state=${page.getQueryParameter("state")}&status=$status"
    private fun refused(call: () -> Any) = assertThrows(IllegalArgumentException::class.java, call::invoke)
    /**
     * Future.get wraps launch errors in an ExecutionException, so this returns the cause the
     * client actually raised.
     */
    private fun failure(call: () -> Any) = assertThrows(ExecutionException::class.java, call::invoke).cause!!

    @After fun stop() = server.close()

    @Test fun configureRefusesLiveAndBadStoreIds() {
        assertEquals("Live unavailable", refused { sdk.configure("my-game", "live", back) }.message)
        refused { sdk.configure("My game", returnURL = back) }
    }

    @Test fun purchaseOpensTabAndCompletesOnce() {
        var done: PurchaseResult? = null; sdk.onPurchaseCompleted = { done = it }
        // Idling the main looper lets work posted there run before the started activity and the
        // callback are checked.
        val page = sdk.purchase("gems", "p1").get(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("gems", page.getQueryParameter("sku"))
        val tab = shadowOf(app).nextStartedActivity; assertEquals(Intent.ACTION_VIEW, tab.action); assertEquals(page, tab.data)
        val order = "TEST-${UUID.randomUUID()}"; val ret = link(page, "completed") + "&order=$order"
        // The second handle call with the same link is refused, so a completed return is accepted
        // only once.
        assertEquals(order, sdk.handle(ret).orderId); assertEquals(order, done?.orderId); refused { sdk.handle(ret) }
    }

    @Test fun openStoreReturnsReachTheirCallbacks() {
        val seen = mutableListOf<String>(); val statuses = listOf("canceled", "closed", "failed")
        sdk.onPurchaseCanceled = { seen += it.status }; sdk.onStoreClosed = { seen += "closed" }; sdk.onPurchaseFailed = { seen += "failed" }
        for (status in statuses) {
            // Pages opened by openStore carry no sku parameter, unlike purchase pages.
            val page = sdk.openStore("p1").get(); assertNull(page.getQueryParameter("sku")); sdk.handle(link(page, status))
        }
        assertEquals(statuses, seen)
    }

    @Test fun launchErrorsFailFutureAndCallback() {
        var failed: Throwable? = null; sdk.onPurchaseFailed = { failed = it }
        // The stub server answers 401 when the playerToken it receives is empty, which surfaces
        // here as "Launch failed: 401".
        val e = failure { sdk.openStore("").get() }; shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Launch failed: 401", e.message); assertSame(e, failed)
        // An unconfigured client reports its error through the future rather than throwing from
        // openStore.
        assertEquals("Call configure first", failure { Appside(app, server.url).openStore("p1").get() }.message)
    }

    @Test fun handleRefusesForeignLinksAndBadResults() {
        val page = sdk.openStore("p1").get(); val ok = link(page, "closed")
        // Changing the scheme, host or path of an otherwise valid link each gets it refused.
        for (part in listOf("mygame", "appside", "return")) refused { sdk.handle(ok.replace(part, "x")) }
        // A completed status is refused for a page that openStore launched.
        refused { sdk.handle(link(page, "refunded")) }; refused { sdk.handle(link(page, "completed") + "&order=TEST-1") }
        // The refused links above do not use up the launch, because the valid link is still
        // accepted afterwards.
        assertEquals("closed", sdk.handle(ok).status)
    }
}
