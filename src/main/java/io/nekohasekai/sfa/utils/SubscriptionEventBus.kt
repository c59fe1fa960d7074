/*
 * Process-wide registry that fans a subscription-updated signal out to registered listeners.
 * Delivery always happens on the main thread, whichever thread calls notify.
 */
package io.nekohasekai.sfa.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object SubscriptionEventBus {
    
    interface Listener {
        fun onSubscriptionUpdated()
    }
    
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * A listener already present is not added again, so each one is called once per notification.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }
    
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
    
    fun notifySubscriptionUpdated() {
        // The loop walks a snapshot of the copy-on-write list, so a listener may remove itself
        // during its callback.
        mainHandler.post {
            for (listener in listeners) {
                try {
                    listener.onSubscriptionUpdated()
                } catch (e: Exception) {
                    // a failing listener must not keep the others from being notified
                }
            }
        }
    }
}
