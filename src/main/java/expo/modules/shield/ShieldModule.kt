/*
 * Exposes to JavaScript the controls for a VPN-based blocking service: starting and stopping it,
 * pushing config, reading status and queued events, opening system settings screens, and checking
 * whether domains resolve as blocked. Starting goes through VpnService.prepare, and when consent
 * is still needed the promise is parked in pendingPermission and settled later by the
 * activity-result callback, which then calls startService. Start, stop and reload reach
 * ShieldVpnService as intents with distinct actions, while ShieldPrefs holds the enabled flag,
 * config and event queue. Domain checks run two ways: through the system resolver, or by sending
 * raw A queries to each DNS server of the non-VPN network.
 */
package expo.modules.shield

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock
import android.provider.Settings

import androidx.core.content.ContextCompat

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Expo module bridging the JS layer to ShieldVpnService: VPN consent,
 * settings deep-links, device-admin and DNS probes.
 */
class ShieldModule : Module() {

    // VPN consent bookkeeping — resolved from the activity-result listener.
    private var pendingPermission: Promise? = null
    /**
     * Tags the consent dialog's result; OnActivityResult ignores any other request code, so this
     * value must not collide with other requests made from the same activity.
     */
    private val REQ_VPN = 24301

    /**
     * Evaluated on every access, so each call sees the current React context; once it is gone the
     * getter throws, and the calling JS function fails.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("Shield")
        Events("onStatusChange")

        OnCreate {
            // The listener wraps this module instance; OnDestroy below clears it again.
            ShieldBus.listener = StatusChangeListener(this@ShieldModule)
        }

        OnDestroy(ClearBusListener)

        Function("getStatus") {
            ShieldStatus.map(context)
        }

        /**
         * VPN start with consent — prepare() (consent dialog if never granted),
         * then foreground service. Resolves: 'started' | 'denied' | 'superseded'.
         */
        AsyncFunction("requestPermissionAndStart") { promise: Promise ->
            val intent = try { VpnService.prepare(context) } catch (e: Exception) { null }
            // prepare returns null when consent already exists; an exception from prepare is also
            // turned into null here, so that case also goes straight to startService.
            if (intent == null) {
                // Already granted — no dialog needed.
                startService()
                promise.resolve("started")
            } else {
                val activity = appContext.currentActivity
                if (activity == null) {
                    promise.reject("E_NO_ACTIVITY", "No foreground activity to ask for VPN consent", null)
                } else {
                    // Only one consent request is tracked: an earlier caller still waiting is
                    // resolved as 'superseded' before the new promise takes the slot, so it is not
                    // left hanging.
                    pendingPermission?.resolve("superseded")
                    pendingPermission = promise
                    try {
                        activity.startActivityForResult(intent, REQ_VPN)
                    } catch (e: Exception) {
                        // Clears the slot so that a later activity result cannot resolve the
                        // promise that is rejected on the next line.
                        pendingPermission = null
                        promise.reject("E_PREPARE", e.message ?: "Could not open the VPN consent dialog", e)
                    }
                }
            }
        }

        OnActivityResult { _, payload ->
            if (payload.requestCode != REQ_VPN) return@OnActivityResult
            // The pending promise is taken and cleared before acting, so a duplicate or late
            // result finds null and the ?. calls below do nothing, though the service may still be
            // started.
            val p = pendingPermission
            pendingPermission = null
            if (payload.resultCode == Activity.RESULT_OK) {
                startService()
                p?.resolve("started")
            } else {
                // Queued in prefs, where drainEvents later picks it up.
                ShieldPrefs.addEvent(context, "consent_denied")
                p?.resolve("denied")
            }
        }

        /**
         * Start WITHOUT the consent prompt — only when VPN permission was
         * previously granted. If it isn't granted, don't start; just say so
         * and let the UI ask.
         */
        AsyncFunction("start") {
            // Unlike requestPermissionAndStart, an exception from prepare is not caught here, so
            // it rejects the JS promise.
            if (VpnService.prepare(context) != null) {
                "needs_permission"
            } else {
                startService()
                "started"
            }
        }

        AsyncFunction("stop") { reason: String ->
            ShieldPrefs.setEnabled(context, false)
            context.startService(
                Intent(context, ShieldVpnService::class.java)
                    .setAction(ShieldVpnService.ACTION_STOP)
                    .putExtra(ShieldVpnService.EXTRA_REASON, reason)
            )
            "stopped"
        }

        AsyncFunction("updateConfig") { json: String ->
            // Persist, then ask a running service to reload.
            ShieldPrefs.setConfig(context, json)
            // Only a running service is signalled; otherwise the config is just stored. A failure
            // to deliver the reload is swallowed and true is still returned.
            if (ShieldVpnService.running) {
                try {
                    context.startService(
                        Intent(context, ShieldVpnService::class.java)
                            .setAction(ShieldVpnService.ACTION_RELOAD)
                    )
                } catch (_: Exception) {}
            }
            true
        }

        AsyncFunction("drainEvents") {
            ShieldPrefs.drainEvents(context)
        }

        Function("getClockInfo") {
            // elapsedRealtime counts from boot and bootId differs per boot, so two readings with
            // the same bootId can be compared by elapsed time, unaffected by wall-clock changes.
            mapOf(
                "autoTime" to ShieldStatus.autoTime(context),
                "elapsedRealtime" to SystemClock.elapsedRealtime(),
                "bootId" to readBootId(),
            )
        }

        // testDomain resolves the name through Android; probeNetworkDns asks
        // each resolver of the underlying network directly.

        AsyncFunction("testDomain") { domain: String ->
            // Keep this lookup from triggering nudges for a short while.
            ShieldPrefs.suppressNudges(context, 10_000)
            try {
                // A null hostAddress becomes "", which is not a null IP, so it makes the result
                // unblocked.
                val addresses = InetAddress.getAllByName(domain).map { it.hostAddress ?: "" }
                // No addresses, or only null IPs, means the name is blocked.
                val blocked = addresses.isEmpty() || addresses.all {
                    it == "0.0.0.0" || it == "::" || it == "0:0:0:0:0:0:0:0"
                }
                mapOf("domain" to domain, "addresses" to addresses, "blocked" to blocked, "error" to null)
            } catch (e: Exception) {
                // A name that doesn't resolve at all counts as blocked.
                mapOf("domain" to domain, "addresses" to emptyList<String>(), "blocked" to true, "error" to (e.message ?: "unknown host"))
            }
        }

        AsyncFunction("probeNetworkDns") { domain: String ->
            probeNetwork(domain)
        }

        // ─── Apps deep-links ──────────────────────────────────────────────

        // Which of the given packages are installed here, with their labels.
        Function("getInstalledApps") { packages: List<String> ->
            val pm = context.packageManager
            // One entry per input package, in input order. When getApplicationInfo throws,
            // installed stays false and label is null.
            packages.map { pkg ->
                var installed = false
                val label = try {
                    val info = pm.getApplicationInfo(pkg, 0)
                    installed = true
                    pm.getApplicationLabel(info).toString()
                } catch (e: Exception) { null }
                mapOf("package" to pkg, "installed" to installed, "label" to label)
            }
        }

        // Like every opener below, this resolves to launch's true or false.
        AsyncFunction("openUninstall") { pkg: String ->
            launch(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        AsyncFunction("openVpnSettings") { launch(Intent(Settings.ACTION_VPN_SETTINGS)) }
        AsyncFunction("openNetworkSettings") { launch(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
        AsyncFunction("openDateSettings") { launch(Intent(Settings.ACTION_DATE_SETTINGS)) }
        AsyncFunction("openNotificationSettings") {
            launch(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            )
        }
        AsyncFunction("openAppSettings") {
            launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
        }
        // Device-admin: opens the system activation prompt unless already active.
        AsyncFunction("requestDeviceAdmin") {
            // Returns true without prompting when already active; otherwise the result only says
            // whether the prompt opened, not whether the user accepted it.
            if (ShieldStatus.isDeviceAdmin(context)) return@AsyncFunction true
            launch(
                Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ShieldStatus.adminComponent(context))
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "Stops Guardly from being uninstalled quietly. Removing protection still takes the 72-hour wait inside the app.")
            )
        }
        // Removes device-admin when asked by JS; false if that fails.
        AsyncFunction("removeDeviceAdmin") {
            try {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // Any exception here, including one from the cast or the call itself, turns into
                // false.
                dpm.removeActiveAdmin(ShieldStatus.adminComponent(context))
                true
            } catch (e: Exception) { false }
        }
    }

    private fun startService() {
        val intent = Intent(context, ShieldVpnService::class.java)
            .setAction(ShieldVpnService.ACTION_START)
        // The enabled flag is saved before the service is asked to start, even if the start then
        // fails.
        ShieldPrefs.setEnabled(context, true) // remember that protection is on
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Prefers the current activity so the screen opens in its task; the application context needs
     * FLAG_ACTIVITY_NEW_TASK instead. Any exception, such as no activity handling the intent,
     * gives false.
     */
    private fun launch(intent: Intent) =
        try {
            val activity = appContext.currentActivity
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            true
        } catch (e: Exception) { false }

    private fun readBootId(): String? =
        try {
            // The kernel changes this id on each boot; any read failure gives null.
            java.io.File("/proc/sys/kernel/random/boot_id").readText().trim()
        } catch (e: Exception) { null }

    /**
     * The physical network with internet access that a socket can be bound
     * to beneath the tunnel; VPN networks are skipped.
     *
     * Wi-Fi first, then ethernet, then cellular, then anything else.
     */
    private fun underlyingNetwork(): Pair<Network, String>? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Networks without capabilities, VPN networks and networks lacking the internet capability
        // are dropped, so the probe never targets the tunnel itself.
        val candidates = cm.allNetworks.mapNotNull { net ->
            val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return@mapNotNull null
            // A network with several transports gets the first match in this order.
            val type = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            net to type
        }
        val rank = listOf("wifi", "ethernet", "cellular", "other")
        // The lowest rank wins; ties keep the earlier entry from allNetworks, and no candidates
        // gives null. Example: cellular (2) and wifi (0) picks wifi.
        return candidates.minByOrNull { rank.indexOf(it.second) }
    }

    /** Asks each DNS server of the underlying network directly whether it blocks the domain. */
    private fun probeNetwork(domain: String): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val under = underlyingNetwork()
            ?: return mapOf("ok" to false, "error" to "No network", "servers" to emptyList<String>())
        val (network, type) = under

        val linkProps = cm.getLinkProperties(network)
        // No link properties or no DNS servers gives an empty list; ok is still true, servers is
        // empty and protected is false.
        val targets = linkProps?.dnsServers?.toList() ?: emptyList()

        // Default-route gateway, falling back to the Wi-Fi DHCP gateway.
        var gateway: String? = try {
            linkProps?.routes?.firstOrNull { it.isDefaultRoute && it.gateway != null }
                ?.gateway?.hostAddress
        } catch (e: Exception) { null }
        if (gateway == null && type == "wifi") {
            gateway = try {
                val wm = context.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
                val g = wm.dhcpInfo?.gateway ?: 0
                if (g == 0) null else
                    "%d.%d.%d.%d".format(g and 0xff, (g shr 8) and 0xff, (g shr 16) and 0xff, (g shr 24) and 0xff)
            } catch (e: Exception) { null }
        }

        // Servers are queried one after another, each waiting up to 2.5 s, so N silent servers
        // take about N × 2.5 s.
        val results = targets.map { server ->
            var socket: DatagramSocket? = null
            try {
                socket = DatagramSocket()
                // protect keeps this socket's traffic out of the running tunnel; if there is no
                // instance or protect fails, the socket is still bound to the non-VPN network
                // below.
                try { ShieldVpnService.instance?.protect(socket) } catch (_: Exception) {}
                network.bindSocket(socket)
                // A receive timeout throws and lands in the catch, reported with rcode -1.
                socket.soTimeout = 2500
                // buildQuery and extractAddresses are given the same type; the two must agree.
                val query = Dns.buildQuery(domain, Dns.TYPE_A)
                socket.send(DatagramPacket(query, query.size, server, 53))
                // copyOf trims the reply to the bytes actually received before parsing.
                val buf = ByteArray(4096)
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                val response = buf.copyOf(packet.length)
                val rcode = Dns.rcode(response)
                val answers = Dns.extractAddresses(response, Dns.TYPE_A).map {
                    InetAddress.getByAddress(it).hostAddress ?: ""
                }
                // NXDOMAIN, an empty answer, or only null / known block-page
                // addresses count as blocked.
                val blockIps = answers.all {
                    it == "0.0.0.0" || it == "127.0.0.1"
                        || it.startsWith("146.112.61.") || it.startsWith("185.228.168.") || it.startsWith("185.228.169.")
                }
                val blocked = rcode == Dns.RCODE_NXDOMAIN || answers.isEmpty() || blockIps
                mapOf("server" to (server.hostAddress ?: ""), "blocked" to blocked, "addresses" to answers, "rcode" to rcode, "error" to null)
            } catch (e: Exception) {
                // A server that fails or times out is marked not blocked, with its error text.
                mapOf("server" to (server.hostAddress ?: ""), "blocked" to false, "addresses" to emptyList<String>(), "rcode" to -1, "error" to (e.message ?: "timeout"))
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
        }

        // Servers with an error are left out: protected needs at least one answering server and
        // every answering server blocking. Example: one blocking and one timed out gives true, and
        // both timed out gives false.
        val answered = results.filter { it["error"] == null }
        val protected = answered.isNotEmpty() && answered.all { it["blocked"] == true }

        return mapOf("ok" to true, "type" to type, "gateway" to gateway, "servers" to results, "protected" to protected, "domain" to domain)
    }
}
