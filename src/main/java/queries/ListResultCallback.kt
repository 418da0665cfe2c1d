/*
 * Takes a billing result and its items; a lambda can implement it.
 */
package queries

import billing.BillingResult

fun interface ListResultCallback {
    fun onResults(result: BillingResult, items: List<Any?>)
}
