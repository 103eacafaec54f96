/*
 * Checks under Robolectric that the app starts through MainApplication, that MainActivity takes
 * the AppTheme style, and that a back press finishes it.
 */
package com.belmetix.guardly

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchesThroughMainApplicationWithAppTheme() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    // No JavaScript takes the press, so the delegate runs Android's default.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
