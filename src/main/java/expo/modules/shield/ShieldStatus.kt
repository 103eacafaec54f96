/*
 * Builds a status snapshot of the shield VPN for the module from Android system settings and the
 * in-process state of ShieldVpnService and ShieldPrefs. Each settings reader catches exceptions
 * and returns null or false, so an unreadable setting leaves a blank or false entry instead of
 * failing the snapshot. map calls all of them and prefers live values from the service over stored
 * settings.
 */
package expo.modules.shield

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.VpnService
import android.os.Build
import android.provider.Settings

object ShieldStatus {

    fun adminComponent(ctx: Context): ComponentName =
        ComponentName(ctx, ShieldAdminReceiver::class.java)

    fun isDeviceAdmin(ctx: Context): Boolean {
        // A missing DevicePolicyManager is reported the same as an inactive admin.
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ?: return false
        return try {
            dpm.isAdminActive(adminComponent(ctx))
        } catch (_: Exception) {
            false
        }
    }

    /** Whether the device is set to automatic network-based time. */
    fun autoTime(ctx: Context): Boolean? {
        return try {
            // Getting the value without a default throws when the setting is absent, so null means
            // unknown, while any stored value other than 1 gives false.
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.AUTO_TIME) == 1
        } catch (_: Exception) {
            null
        }
    }

    /** "off" | "opportunistic" | "hostname" */
    fun privateDnsMode(ctx: Context): String? {
        return try {
            Settings.Global.getString(ctx.contentResolver, "private_dns_mode")
        } catch (_: Exception) {
            null
        }
    }

    fun alwaysOnPackage(ctx: Context): String? {
        return try {
            Settings.Secure.getString(ctx.contentResolver, "always_on_vpn_app")
        } catch (_: Exception) {
            null
        }
    }

    fun lockdown(ctx: Context): Boolean? {
        return try {
            Settings.Secure.getInt(ctx.contentResolver, "always_on_vpn_lockdown") == 1
        } catch (_: Exception) {
            null
        }
    }

    fun map(ctx: Context): Map<String, Any?> {
        val prepared = try {
            // prepare returns null once VPN consent has been granted, and an Intent while the user
            // must still approve.
            VpnService.prepare(ctx) == null
        } catch (_: Exception) {
            false
        }
        val pkg = alwaysOnPackage(ctx)
        val svc = ShieldVpnService.alwaysOnNow()
        // The service's live value wins, and only when it is null does comparing the setting's
        // package with this app decide.
        val alwaysOnThis = svc ?: (pkg == ctx.packageName)
        val lockdown = ShieldVpnService.lockdownNow() ?: lockdown(ctx)
        // If the setting is unreadable but the service reports always-on, alwaysOnPackage falls
        // back to this app's package name.
        return mapOf(
            "supported" to true,
            "platform" to "android",
            "running" to ShieldVpnService.running,
            "prepared" to prepared,
            "enabled" to ShieldPrefs.enabled(ctx),
            "startedAt" to ShieldVpnService.startedAt,
            "lastStartAt" to ShieldPrefs.lastStartAt(ctx),
            "lastStopAt" to ShieldPrefs.lastStopAt(ctx),
            "lastStopReason" to ShieldPrefs.lastStopReason(ctx),
            "blockedToday" to ShieldPrefs.blockedToday(ctx),
            "blockedTotal" to ShieldPrefs.blockedTotal(ctx),
            "alwaysOnPackage" to (pkg ?: if (alwaysOnThis) ctx.packageName else null),
            "alwaysOnThis" to alwaysOnThis,
            "lockdown" to lockdown,
            "privateDnsMode" to privateDnsMode(ctx),
            "autoTime" to autoTime(ctx),
            "deviceAdmin" to isDeviceAdmin(ctx),
            "fgsType" to ShieldPrefs.fgsType(ctx),
            "upstream" to ShieldVpnService.lastUpstream,
            "sdk" to Build.VERSION.SDK_INT,
        )
    }
}
