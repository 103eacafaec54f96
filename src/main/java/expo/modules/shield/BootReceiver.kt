package expo.modules.shield

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat

/**
 * Restarts protection after the phone restarts, if it was enabled.
 *
 * When VPN consent is missing, the event is recorded and the user is asked
 * to open the app and turn protection back on.
 */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    if (!ShieldPrefs.enabled(ctx)) return

    val consent = VpnService.prepare(ctx)
    if (consent != null) {
      ShieldPrefs.addEvent(ctx, "boot_needs_consent")
      ShieldNotifications.alert(
        ctx,
        "Protection needs a tap",
        "Open Guardly to turn protection back on after the restart.",
      )
      return
    }

    try {
      ContextCompat.startForegroundService(
        ctx,
        Intent(ctx, ShieldVpnService::class.java)
          .setAction(ShieldVpnService.ACTION_START),
      )
    } catch (e: Exception) {
      ShieldPrefs.addEvent(ctx, "boot_start_failed", mapOf("error" to e.message))
    }
  }
}
