/*
 * Identifiers and DMA consent text of an app, compared by value.
 */
package measurement

data class AppMetadata(val appId: String, val gmpAppId: String?, val appInstanceId: String?, val dmaConsent: String?)
