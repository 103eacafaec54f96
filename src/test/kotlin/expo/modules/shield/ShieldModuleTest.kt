/*
 * Exercises the Shield module's JavaScript-facing functions through the React host under
 * Robolectric. Covered are status and the event queue, VPN consent, start, stop, config updates,
 * domain tests, network DNS probes, installed apps, settings links and the boot receiver. Each
 * test reads back what the module did from promise results, started intents, ShieldPrefs and
 * notifications.
 */
package expo.modules.shield

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpstreamStandIn

@RunWith(RobolectricTestRunner::class)
class ShieldModuleTest {
  /**
   * Pops the next service intent the app started, or null, so each read sees a new one.
   */
  private val started get() = shadowOf(app).nextStartedService

  @Test
  fun statusClockAndEvents() {
    val status = call("getStatus").map()
    assertEquals(false, status["running"])
    assertEquals(false, status["prepared"])
    val clock = call("getClockInfo").map()
    // bootId must match the kernel's boot id, read here from the same file.
    assertEquals(File("/proc/sys/kernel/random/boot_id").readText().trim(), clock["bootId"])
    assertTrue(clock["elapsedRealtime"] is Long)
    ShieldPrefs.addEvent(app, "a")
    ShieldPrefs.addEvent(app, "b", mapOf("why" to null))
    val events = call("drainEvents").value as List<*>
    assertEquals(listOf("a", "b"), events.map { (it as Map<*, *>)["kind"] })
    // Draining empties the queue, so a second call gives an empty list.
    assertEquals(emptyList<Any>(), call("drainEvents").value)
  }

  @Test
  fun requestPermissionAndStartWithConsentHeldStartsAtOnce() {
    grantConsent()
    assertEquals("started", call("requestPermissionAndStart").value)
    assertEquals(ShieldVpnService.ACTION_START, started.action)
    assertTrue(ShieldPrefs.enabled(app))
  }

  @Test
  fun consentDialogDecidesAndSupersedes() {
    val activity = launch()
    // A second request while the dialog is open settles the first as superseded and waits for the
    // dialog in its place.
    val first = call("requestPermissionAndStart")
    val second = call("requestPermissionAndStart")
    assertEquals("superseded", first.value)
    assertFalse(second.settled)
    // The dialog is the activity started for a result; returning RESULT_OK settles the waiting
    // call as started.
    val dialog = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
    assertEquals("started", second.value)
    assertEquals(ShieldVpnService.ACTION_START, started.action)
  }

  @Test
  fun consentDenied() {
    val activity = launch()
    val result = call("requestPermissionAndStart")
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals("denied", result.value)
    assertEquals("consent_denied", ShieldPrefs.drainEvents(app).single()["kind"])
    assertNull(started)
  }

  @Test
  fun consentWithoutActivityIsRejected() {
    // No activity was launched, so there is nothing to show the consent dialog on.
    assertEquals("E_NO_ACTIVITY", call("requestPermissionAndStart").code)
  }

  @Test
  fun startStopAndUpdateConfig() {
    // Without consent, start neither starts the service nor opens a dialog.
    assertEquals("needs_permission", call("start").value)
    assertNull(started)
    grantConsent()
    assertEquals("started", call("start").value)
    assertEquals(ShieldVpnService.ACTION_START, started.action)

    assertEquals("stopped", call("stop", "user").value)
    val stop = started
    assertEquals(ShieldVpnService.ACTION_STOP to "user", stop.action to stop.getStringExtra(ShieldVpnService.EXTRA_REASON))
    assertFalse(ShieldPrefs.enabled(app))

    // While the service is stopped, updateConfig only stores the JSON; while it runs, updateConfig
    // also sends a reload.
    assertEquals(true, call("updateConfig", "{}").value)
    assertEquals("{}", ShieldPrefs.config(app))
    assertNull(started)
    // running is a shared static flag, so the finally puts it back for later tests.
    ShieldVpnService.running = true
    try {
      call("updateConfig", "{}")
      assertEquals(ShieldVpnService.ACTION_RELOAD, started.action)
    } finally {
      ShieldVpnService.running = false
    }
  }

  @Test
  fun testDomainResolvesThroughTheSystem() {
    assertEquals(false, call("testDomain", "localhost").map()["blocked"])
    assertEquals(true, call("testDomain", "0.0.0.0").map()["blocked"])
    val unknown = call("testDomain", "[1::2").map()
    assertEquals(true, unknown["blocked"])
    assertTrue((unknown["error"] as String).isNotEmpty())
  }

  @Test
  fun probeAsksTheNetworksOwnResolver() {
    UpstreamStandIn.start()
    UpstreamStandIn.serveWifi()
    val open = call("probeNetworkDns", "news.example").map()
    assertEquals("wifi" to false, open["type"] to open["protected"])
    val filtered = call("probeNetworkDns", "blockpage.example").map()
    assertEquals(true, filtered["protected"])
  }

  @Test
  fun probeWithoutNetwork() {
    // Without serveWifi there is no network to probe.
    assertEquals("No network", call("probeNetworkDns", "news.example").map()["error"])
  }

  @Test
  fun installedAppsKeepTheAskedOrder() {
    // Results follow the order asked, and an app that is not installed has no label.
    val apps = call("getInstalledApps", listOf("no.such.app", app.packageName)).value as List<*>
    assertEquals(listOf(false, true), apps.map { (it as Map<*, *>)["installed"] })
    assertNull((apps[0] as Map<*, *>)["label"])
  }

  @Test
  fun settingsLinksStartTheirIntents() {
    val activity = launch()
    val links = mapOf(
      "openVpnSettings" to Settings.ACTION_VPN_SETTINGS,
      "openNetworkSettings" to Settings.ACTION_WIRELESS_SETTINGS,
      "openDateSettings" to Settings.ACTION_DATE_SETTINGS,
      "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
      "openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    )
    for ((function, action) in links) {
      assertEquals(true, call(function).value)
      assertEquals(action, shadowOf(activity).nextStartedActivity.action)
    }
    assertEquals(true, call("openUninstall", "no.such.app").value)
    assertEquals(Intent.ACTION_DELETE, shadowOf(activity).nextStartedActivity.action)
    // With checkActivities on, starting an intent that no activity handles throws, so
    // openVpnSettings gives false.
    shadowOf(app).checkActivities(true)
    assertEquals(false, call("openVpnSettings").value)
  }

  @Test
  fun bootRestartsProtectionOnlyWhenItWasOn() {
    val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
    grantConsent()
    // Protection is off, so boot starts nothing even though consent is held.
    BootReceiver().onReceive(app, boot)
    assertNull(started)
    ShieldPrefs.setEnabled(app, true)
    BootReceiver().onReceive(app, boot)
    assertEquals(ShieldVpnService.ACTION_START, started.action)
  }

  @Test
  fun bootWithoutConsentAsksForATap() {
    ShieldPrefs.setEnabled(app, true)
    // Enabled but without consent, boot starts nothing and instead logs an event and posts an
    // alert.
    BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertNull(started)
    assertEquals("boot_needs_consent", ShieldPrefs.drainEvents(app).single()["kind"])
    val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
    assertEquals("Protection needs a tap", shadowOf(notifications.getNotification(ShieldNotifications.ALERT_ID)).contentTitle)
  }
}
