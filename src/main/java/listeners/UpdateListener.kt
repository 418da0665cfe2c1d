/*
 * Receives a billing result with a purchase list; either may be null.
 */
package listeners

import billing.BillingResult

fun interface UpdateListener {
    fun onUpdate(result: BillingResult?, purchases: List<Any?>?)
}
