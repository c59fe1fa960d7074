package io.nekohasekai.sfa.ui

import android.os.Looper
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.ui.main.DashboardFragment
import io.nekohasekai.sfa.ui.main.NavigationFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun bottomNavigationSwitchesDestinations() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment)
            activity.binding.navView.selectedItemId = R.id.navigation_navigation
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is NavigationFragment)
        }
    }
}
