/*
 * Holds the optional update listener; null means none is set.
 */
package billing

import listeners.UpdateListener

class BroadcastManager {
    var listener: UpdateListener? = null
}
