/*
 * Receives a billing operation's outcome as a list, one item, a result, or completion.
 */
package callbacks

import billing.BillingResult

interface BillingCallback {
    fun onListResult(result: BillingResult, items: List<Any?>)
    fun onItemResult(result: BillingResult, item: Any?)
    fun onResult(result: BillingResult)
    fun onCompleted(result: BillingResult)
}
