/*
 * Checks the label conversions against the app's string resources. Every value's label maps back
 * to the same value, and unknown labels fall back to Disabled. PerAppProxyUpdateType's stored
 * numbers also map both ways.
 */
package io.nekohasekai.sfa.constant

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LabelTypesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun enabledTypeMapsLabelsBothWays() {
        for (type in EnabledType.values()) {
            assertEquals(type, EnabledType.valueOf(context, type.getString(context)))
        }
        assertEquals("Enabled", EnabledType.from(true).getString(context))
        // An unknown label yields Disabled rather than throwing.
        assertEquals(EnabledType.Disabled, EnabledType.valueOf(context, "something else"))
    }

    @Test
    fun perAppProxyUpdateTypeMapsLabelsAndStoredNumbers() {
        for (type in PerAppProxyUpdateType.values()) {
            assertEquals(type, PerAppProxyUpdateType.valueOf(context, type.getString(context)))
            assertEquals(type, PerAppProxyUpdateType.valueOf(type.value()))
        }
        assertEquals("Select", PerAppProxyUpdateType.valueOf(2).getString(context))
        assertEquals(PerAppProxyUpdateType.Disabled, PerAppProxyUpdateType.valueOf(context, "unknown"))
        // An unknown number throws instead: 3 is outside the stored range.
        assertThrows(IllegalArgumentException::class.java) { PerAppProxyUpdateType.valueOf(3) }
    }
}
