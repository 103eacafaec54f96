/*
 * Builds and posts the protection notifications on three channels: a low-importance ongoing
 * status, high-importance alerts, and default-importance nudges. Every public builder first calls
 * ensureChannels, so channels exist before any notification targets them. Tapping a notification
 * opens the app through a PendingIntent. The nudge uses a deep link and falls back to the launcher
 * when that link has no handler. Nudges and alerts each reuse one fixed id, so a newer one
 * replaces the older. The ongoing notification is only built and returned here, and it is posted
 * elsewhere.
 */
package expo.modules.shield

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

object ShieldNotifications {
  const val CH_PROTECTION = "shield_protection" // LOW importance, ongoing FGS notification
  const val CH_ALERTS = "shield_alerts"        // HIGH: protection off, bypass attempts, removal countdown
  const val CH_NUDGES = "shield_nudges"        // DEFAULT: supportive check-ins when something is blocked
  /**
   * The fixed id makes each new nudge replace the previous one instead of stacking.
   */
  const val NUDGE_ID = 2002

  /**
   * Channels exist only from API 26, so older devices return at once. Each channel is created only
   * when absent, which makes repeated calls cheap.
   */
  fun ensureChannels(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (nm.getNotificationChannel(CH_PROTECTION) == null) {
      val ch = NotificationChannel(CH_PROTECTION, "Protection status", NotificationManager.IMPORTANCE_LOW)
      ch.description = "Shows while Guardly is protecting this device."
      ch.setShowBadge(false)
      nm.createNotificationChannel(ch)
    }
    if (nm.getNotificationChannel(CH_ALERTS) == null) {
      val ch = NotificationChannel(CH_ALERTS, "Boundary alerts", NotificationManager.IMPORTANCE_HIGH)
      ch.description = "Protection switched off, bypass attempts, removal countdown."
      nm.createNotificationChannel(ch)
    }
    if (nm.getNotificationChannel(CH_NUDGES) == null) {
      val ch = NotificationChannel(CH_NUDGES, "Tough moments", NotificationManager.IMPORTANCE_DEFAULT)
      ch.description = "A private check-in when something is blocked. Never names the site."
      nm.createNotificationChannel(ch)
    }
  }

  /**
   * Returns null when the package has no launcher activity, and the notification then has no tap
   * action. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
   */
  private fun launchIntent(ctx: Context): PendingIntent? {
    val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
    return PendingIntent.getActivity(
      ctx, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of allowing the system's
   * display delay.
   */
  fun ongoing(ctx: Context): Notification {
    ensureChannels(ctx)
    return NotificationCompat.Builder(ctx, CH_PROTECTION)
      .setSmallIcon(R.drawable.ic_shield_notification)
      .setContentTitle("Protection is on")
      .setContentText("Adult content is blocked in every app and browser.")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setGroup("guardly_status")
      .setContentIntent(launchIntent(ctx))
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  private fun panicIntent(ctx: Context): PendingIntent? {
    // Deep link to the app's panic flow; falls back to launcher intent.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("guardly://panic?from=nudge"))
      .setPackage(ctx.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // This is null when no activity in this package handles the deep link.
    if (intent.resolveActivity(ctx.packageManager) == null) {
      return launchIntent(ctx)
    }
    // Request code 1 keeps this PendingIntent separate from the launcher one, which uses 0.
    return PendingIntent.getActivity(
      ctx, 1, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * No throttling happens here. ShieldPrefs keeps lastNudgeAt and nudgeSuppressUntil for callers
   * to check.
   */
  fun nudge(ctx: Context) {
    ensureChannels(ctx)
    val body = "Guardly just blocked something. If this is a rough moment, " +
      "tap for 90 seconds of breathing. Only you see this."
    val n = NotificationCompat.Builder(ctx, CH_NUDGES)
      .setSmallIcon(R.drawable.ic_shield_notification)
      .setContentTitle("That was blocked. You okay?")
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE) // content hidden on a secure lock screen
      .setAutoCancel(true)
      .setGroup("guardly_nudge")
      .setContentIntent(panicIntent(ctx))
      .build()
    // Any exception from posting is swallowed, so a failed nudge never reaches the caller.
    try {
      (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NUDGE_ID, n)
    } catch (_: Exception) {}
  }

  /**
   * A single shared id means a newer alert replaces whatever alert is showing.
   */
  const val ALERT_ID = 2001
  fun alert(ctx: Context, title: String, text: String) {
    ensureChannels(ctx)
    val n = NotificationCompat.Builder(ctx, CH_ALERTS)
      .setSmallIcon(R.drawable.ic_shield_notification)
      .setContentTitle(title).setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setGroup("guardly_alerts")
      .setContentIntent(launchIntent(ctx))
      .build()
    // Posting failures are swallowed here as in nudge.
    try {
      (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ALERT_ID, n)
    } catch (_: Exception) {}
  }
}
