/*
 * Drives requestDeviceAdmin, removeDeviceAdmin and getStatus. The first request opens Android's
 * add-admin prompt for ShieldAdminReceiver. Once the shadow DevicePolicyManager reports that admin
 * active, a second request opens nothing, and removal turns getStatus's deviceAdmin back to false.
 */
package expo.modules.shield

import android.app.admin.DevicePolicyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceAdminTest {
  @Test
  fun requestsAndRemovesDeviceAdmin() {
    val activity = launch()
    assertEquals(true, call("requestDeviceAdmin").value)
    // nextStartedActivity pops the intent, so the later null check sees only what the second
    // request started.
    val prompt = shadowOf(activity).nextStartedActivity
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.action)
    val admin = ShieldStatus.adminComponent(app)
    assertEquals(admin.className, ShieldAdminReceiver::class.java.name)
    assertEquals(admin, prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
    assert(prompt.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION)!!.isNotEmpty())

    // Plays the user accepting the prompt.
    shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
    assertEquals(true, call("requestDeviceAdmin").value)
    assertNull(shadowOf(activity).nextStartedActivity)
    assertEquals(true, call("getStatus").map()["deviceAdmin"])

    assertEquals(true, call("removeDeviceAdmin").value)
    assertEquals(false, call("getStatus").map()["deviceAdmin"])
  }
}
