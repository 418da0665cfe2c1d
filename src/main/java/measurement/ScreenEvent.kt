/*
 * A screen shown at a timestamp, with its optional class and name.
 */
package measurement

class ScreenEvent(@JvmField val timestamp: Long, @JvmField val screenClass: String?, @JvmField val screenName: String?)
