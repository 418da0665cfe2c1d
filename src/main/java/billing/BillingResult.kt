/*
 * Pairs a billing response code with its debug message.
 */
package billing

class BillingResult(val responseCode: Int, val debugMessage: String)
