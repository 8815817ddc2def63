/*
 * Smoke test that app resources and app code load under Robolectric. parseRGBAColor reads
 * #RRGGBBAA and returns an ARGB int, so the trailing 80 moves to the top byte.
 */
package com.zendavio.smasbaseuserapp

import com.zendavio.smasbaseuserapp.utils.Tools
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test
    fun appResourcesAndAndroidCodeRunUnderRobolectric() {
        assertEquals("SMAS", RuntimeEnvironment.getApplication().getString(R.string.app_name))
        assertEquals(0x80112233.toInt(), Tools.parseRGBAColor("#11223380"))
    }
}
