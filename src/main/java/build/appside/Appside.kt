/*
 * Starts a store or purchase session by posting the store id, player token and optional SKU to a
 * launch endpoint on a background thread. It then opens the returned URL in a Custom Tab on the
 * main thread. Each launch records the URL's state value in a pending set. handle later checks a
 * return URL against the configured one, consumes that state once, and dispatches to the matching
 * callback. configure must run first, because launch checks the store id and handle reads
 * returnURL.
 */
package build.appside

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class Appside(private val context: Context, private val baseURL: String) {
    private var storeId: String = ""
    private lateinit var returnURL: Uri
    // States issued by launch that have not yet been consumed by handle
    private val pending = Collections.synchronizedSet(mutableSetOf<String>())
    var onStoreClosed: (() -> Unit)? = null
    var onPurchaseCompleted: ((PurchaseResult) -> Unit)? = null
    var onPurchaseCanceled: ((PurchaseResult) -> Unit)? = null
    var onPurchaseFailed: ((Throwable) -> Unit)? = null
    fun configure(storeId: String, environment: String = "test", returnURL: String) {
        // Only "test" passes; any other environment throws IllegalArgumentException.
        require(environment == "test") { "Live unavailable" }
        require(Regex("[a-z0-9-]+").matches(storeId))
        this.storeId = storeId; this.returnURL = Uri.parse(returnURL)
    }
    fun openStore(playerToken: String) = launch(playerToken, null)
    fun purchase(sku: String, playerToken: String) = launch(playerToken, sku)
    /**
     * Returns a future that completes with the launched URI. Any failure is posted to
     * onPurchaseFailed on the main thread and also fails the future.
     */
    private fun launch(token: String, sku: String?) = CompletableFuture.supplyAsync {
        check(storeId.isNotEmpty()) { "Call configure first" }
        val call = URL(baseURL.trimEnd('/') + "/v1/sdk/launch").openConnection() as HttpURLConnection
        try {
            call.requestMethod = "POST"; call.connectTimeout = 10000; call.readTimeout = 10000
            call.doOutput = true; call.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().put("storeId", storeId).put("playerToken", token)
            sku?.let { body.put("sku", it) }
            call.outputStream.use { it.write(body.toString().toByteArray()) }
            check(call.responseCode == 200) { "Launch failed: ${call.responseCode}" }
            val uri = Uri.parse(JSONObject(call.inputStream.bufferedReader().use { it.readText() }).getString("url"))
            val state = uri.getQueryParameter("state") ?: error("Missing state")
            // The state must be exactly 64 lowercase hex characters before it is recorded as
            // pending.
            require(Regex("[a-f0-9]{64}").matches(state)); pending.add(state)
            // Custom Tabs are launched from the main thread, so opening the URL is posted there.
            Handler(Looper.getMainLooper()).post { CustomTabsIntent.Builder().build().launchUrl(context, uri) }
            uri
        } catch (e: Throwable) {
            Handler(Looper.getMainLooper()).post { onPurchaseFailed?.invoke(e) }
            throw e
        } finally { call.disconnect() }
    }
    fun handle(url: String): PurchaseResult {
        val u = Uri.parse(url)
        // Only scheme, authority and path must match; the query is ignored. If configure was never
        // called, reading returnURL throws.
        require(u.scheme == returnURL.scheme && u.authority == returnURL.authority && u.path == returnURL.path)
        val state = u.getQueryParameter("state") ?: error("Missing state")
        val status = u.getQueryParameter("status") ?: error("Missing status")
        val order = u.getQueryParameter("order")
        require(status in listOf("completed", "canceled", "failed", "closed"))
        // A completed return needs an order id of "TEST-" followed by 36 hex or hyphen characters.
        if (status == "completed") require(order?.matches(Regex("TEST-[a-f0-9-]{36}")) == true)
        // Removing the state, rather than just reading it, accepts each launch's return once, so a
        // replayed URL fails here. Checks above run before this, so a malformed URL leaves its
        // state pending.
        require(pending.remove(state)) { "Unknown or consumed state" }
        val result = PurchaseResult(status, order, state)
        when (status) {
            "completed" -> onPurchaseCompleted?.invoke(result)
            "failed" -> onPurchaseFailed?.invoke(IllegalStateException("Purchase failed"))
            "canceled" -> onPurchaseCanceled?.invoke(result)
            else -> onStoreClosed?.invoke()
        }
        return result
    }
}
