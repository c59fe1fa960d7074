package io.nekohasekai.sfa

import android.content.ComponentName
import android.content.Intent
import androidx.room.MultiInstanceInvalidationService
import org.robolectric.Shadows.shadowOf

/**
 * The app as Robolectric hosts it. Before the real start, it does what a device does and
 * Robolectric doesn't: it hands Room's multi-instance invalidation service to the settings
 * database when that binds (Robolectric looks the binding up when bindService is called).
 */
class TestApplication : Application() {
    @OptIn(androidx.room.ExperimentalRoomApi::class)
    override fun onCreate() {
        val intent = Intent(this, MultiInstanceInvalidationService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(this, MultiInstanceInvalidationService::class.java),
            MultiInstanceInvalidationService().onBind(intent)
        )
        super.onCreate()
    }
}
