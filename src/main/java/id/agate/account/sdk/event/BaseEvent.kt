/*
 * Keeps a keyed registry of listeners held only through weak references, so subscribing does not
 * keep a listener alive. Callers either subscribe under their own key or get a random UUID key
 * back, and they unsubscribe by that key. forEach first drops entries whose referent has been
 * collected, then runs the action on each live listener in the hash map's unspecified order.
 */
package id.agate.account.sdk.event

import java.lang.ref.WeakReference
import java.util.UUID

open class BaseEvent<T> {

    //region Variables
    private val listeners: MutableMap<String, WeakReference<T>> = hashMapOf()
    //endregion

    //region Subs
    fun sub(listener: T, key: String) {
        // Subscribing again with an existing key replaces the earlier listener.
        listeners[key] = WeakReference(listener)
    }

    fun sub(listener: T): String {
        val key = UUID.randomUUID().toString()
        this.listeners[key] = WeakReference(listener)
        return key
    }
    //endregion

    //region Unsubs
    fun unsub(key: String) {
        listeners.remove(key)
    }
    //endregion

    //region Handlers
    internal fun forEach(action: ((T) -> Unit)) {
        removeNulls()
        listeners.forEach { entry ->
            val listener = entry.value.get() ?: return@forEach
            action.invoke(listener)
        }
    }

    private fun removeNulls() {
        val keysToBeRemoved = ArrayList<String>()
        listeners.forEach { entry ->
            if (entry.value.get() == null) {
                keysToBeRemoved.add(entry.key)
            }
        }
        keysToBeRemoved.forEach { key ->
            listeners.remove(key)
        }
    }
    //endregion
}
