/*
 * Gives bound clients the value of the shared status LiveData, and passes status changes and
 * alerts on to registered callbacks. BoxService calls publish and alert from any thread, and both
 * post their work to the main looper.
 */
package io.nekohasekai.sfa.bg

import android.os.Binder
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import java.util.concurrent.CopyOnWriteArraySet

/**
 * What a bound client gets from the service: the current status, and status changes and alerts
 * for the callbacks it registers. Callbacks run on the main thread.
 */
class ServiceBinder(private val status: MutableLiveData<Status>) : Binder() {
    /**
     * A copy-on-write set lets callbacks register or unregister while a post is iterating over it.
     * Adding the same callback twice keeps one entry.
     */
    private val callbacks = CopyOnWriteArraySet<ServiceConnection.Callback>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getStatus(): Status = status.value!!

    fun register(callback: ServiceConnection.Callback) {
        callbacks.add(callback)
    }

    fun unregister(callback: ServiceConnection.Callback) {
        callbacks.remove(callback)
    }

    internal fun publish(newStatus: Status) {
        // postValue updates the LiveData asynchronously, so getStatus right after publish may
        // still return the old value.
        status.postValue(newStatus)
        mainHandler.post { callbacks.forEach { it.onServiceStatusChanged(newStatus) } }
    }

    internal fun alert(type: Alert, message: String?) {
        mainHandler.post { callbacks.forEach { it.onServiceAlert(type, message) } }
    }
}
