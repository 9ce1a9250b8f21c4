/*
 * Holds a return's status, order id, state and an unset verified flag.
 */
package build.appside

data class PurchaseResult(val status: String, val orderId: String?, val state: String, val verified: Boolean = false)
