/*
 * Shared result for a service call that timed out, with code -3.
 */
package billing

object BillingConstants {
    @JvmField val TIMED_OUT = BillingResult(-3, "Timeout communicating with service.")
}
