package expo.modules.shield

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The local protection tunnel.
 *
 * It creates one TUN interface whose DNS server is a fake address, so the OS sends
 * DNS here as UDP packets on the TUN fd. We read them, decide (allow/block/NX/safe),
 * and write replies back, resolving allowed names through our own upstreams.
 *
 * Only the DNS sentinel and a fixed list of public DNS servers are routed, so other
 * app traffic never enters the tunnel.
 */
class ShieldVpnService : VpnService() {

  companion object {
    const val ACTION_START = "expo.modules.shield.START"
    const val ACTION_STOP = "expo.modules.shield.STOP"
    const val ACTION_RELOAD = "expo.modules.shield.RELOAD"
    const val EXTRA_REASON = "reason"

    // RFC1918 sentinel address for the fake DNS server.
    const val FAKE_DNS4 = "10.111.222.2"
    const val FAKE_DNS6 = "fd00:6666:6666::2"

    const val NOTIF_ID = 1001
    // Upstream's largest reply (4096 bytes) plus an IPv6 header (40) and UDP (8), so a reply
    // never has to be truncated: the tunnel has no TCP for the client's retry.
    private const val MTU = 4096 + 48
    private const val TAG = "ShieldVpn"
    /** Least time between two nudges: 15 minutes. */
    const val NUDGE_COOLDOWN_MS = 15 * 60 * 1000L

    @Volatile
    var running = false

    @Volatile
    var startedAt = 0L

    /** Live always-on flag from the running service (null if unavailable). */
    fun alwaysOnNow(): Boolean? {
      val svc = instance ?: return null
      return try {
        // isAlwaysOn and isLockdownEnabled exist from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) svc.isAlwaysOn else null
      } catch (_: Exception) { null }
    }

    /** Live block-connections-without-VPN flag from the running service (null if unavailable). */
    fun lockdownNow(): Boolean? {
      val svc = instance ?: return null
      return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) svc.isLockdownEnabled else null
      } catch (_: Exception) { null }
    }

    // Well-known public resolvers routed into the tunnel, so queries sent
    // straight to them are caught as well.
    val EXTRA_ROUTES4 = listOf(
      "8.8.8.8", "8.8.4.4",                         // Google
      "1.1.1.1", "1.0.0.1", "1.1.1.2", "1.0.0.2",    // Cloudflare
      "9.9.9.9", "9.9.9.11", "149.112.112.112",      // Quad9
      "208.67.222.222", "208.67.220.220",            // OpenDNS / Umbrella
      "208.67.222.123", "208.67.220.123",            // OpenDNS FamilyShield
      "94.140.14.14", "94.140.15.15",                // AdGuard
      "94.140.14.15", "94.140.15.16",                // AdGuard Family / Non-filtered
      "76.76.2.0", "76.76.10.0",                     // Control D
      "185.228.168.9", "185.228.169.9",              // CleanBrowsing
      "8.26.56.26", "8.20.247.20",                   // Comodo
      "64.6.64.6", "64.6.65.6",                      // Verisign / Neustar
      "4.2.2.1", "4.2.2.2",                          // Level3 / CenturyLink
      "77.88.8.8", "77.88.8.1",                      // Yandex
      "223.5.5.5", "223.6.6.6",                      // Alibaba AliDNS
      "119.29.29.29",                                // DNSPod / Tencent
      "114.114.114.114",                             // 114DNS
      "180.76.76.76",                                // Baidu
      "45.90.28.0", "45.90.30.0"                     // NextDNS shared
    )
    val EXTRA_ROUTES6 = listOf(
      "2001:4860:4860::8888", "2001:4860:4860::8844", // Google
      "2606:4700:4700::1111", "2606:4700:4700::1001", // Cloudflare
      "2606:4700:4700::1112", "2606:4700:4700::1002", // Cloudflare alt
      "2620:fe::fe", "2620:fe::9",                    // Quad9
      "2620:119:35::35", "2620:119:53::53",           // OpenDNS / Umbrella
      "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff",       // AdGuard
      "2a07:a8c0::", "2a07:a8c1::"                    // NextDNS shared
    )

    @Volatile
    var lastUpstream: String? = null

    // Running service instance, read by the live status methods above.
    @Volatile
    var instance: ShieldVpnService? = null
  }

  @Volatile private var rules = Rules.empty()
  private var tun: ParcelFileDescriptor? = null
  private var executor: ExecutorService? = null
  private var worker: Thread? = null
  private var upstream: Upstream? = null
  private val pendingBlocked = AtomicLong(0)
  private val writeLock = Any()

  override fun onCreate() {
    super.onCreate()
    // Bind the live instance so bridge reads see runtime state immediately.
    instance = this
  }

  override fun onDestroy() {
    // Tear the tunnel down if it is still up.
    if (running) stopTunnel("destroyed")
    // Cleared only if no newer instance has replaced this one.
    if (instance === this) instance = null
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_RELOAD -> {
        reloadRules()
        return START_STICKY
      }
      ACTION_STOP -> {
        // With no reason extra this counts as a user stop and clears the enabled flag.
        stopTunnel(intent?.getStringExtra(EXTRA_REASON) ?: "user")
        stopSelf()
        return START_NOT_STICKY
      }
      else -> { /* ACTION_START or a system restart */ }
    }
    // A null intent from a sticky restart lands here and starts the tunnel.
    startTunnel()
    return START_STICKY
  }

  override fun onRevoke() {
    // Fired when the user switches to another VPN or revokes consent.
    // The TUN is gone; it is not rebuilt here.
    ShieldNotifications.alert(
      this,
      "Protection was switched off",
      "Another VPN or a settings change disconnected Sentrix. Open the app to restore protection."
    )
    stopTunnel("revoked")
    stopSelf()
  }

  private fun reloadRules() {
    rules = Rules.fromJson(ShieldPrefs.config(this))
    // Only rules and upstream servers change. The TUN and its routes stay as built.
    upstream?.servers = rules.upstreams
    emitStatus()
  }

  @Synchronized
  private fun startTunnel() {
    // Repeat START intents and system restarts are no-ops while a tunnel exists.
    if (tun != null) return
    // Runs before any work, since a service started in the foreground must call startForeground
    // promptly.
    goForeground()

    val parsed = Rules.fromJson(ShieldPrefs.config(this))
    rules = parsed
    // System DNS is passed as a function, so the list reflects networks at lookup time.
    val up = Upstream(this, parsed.upstreams) { systemDnsServers() }
    upstream = up

    val fd = try {
      buildTun()
    } catch (e: Exception) {
      Log.w(TAG, "establish failed", e)
      null
    }
    if (fd == null) {
      // Consent missing or OS refused. Stay down rather than leak.
      ShieldPrefs.addEvent(this, "start_failed")
      // No fd means no tunnel, so the service drops foreground and stops instead of running empty.
      stopForegroundCompat()
      stopSelf()
      emitStatus()
      return
    }

    tun = fd
    // Set before the thread starts so the loop's while condition holds on entry.
    running = true
    startedAt = System.currentTimeMillis()
    ShieldPrefs.setEnabled(this, true)
    ShieldPrefs.setLastStartAt(this, startedAt)
    ShieldPrefs.clearStopReason(this)
    ShieldPrefs.addEvent(this, "started")

    executor = Executors.newCachedThreadPool()
    val t = Thread({ loop(fd) }, "shield-tun")
    t.isDaemon = true
    worker = t
    t.start()

    emitStatus()
  }

  @Synchronized
  private fun stopTunnel(reason: String) {
    // Idempotent. onDestroy, onRevoke and ACTION_STOP can all reach here for the same tunnel.
    if (!running && tun == null) return
    running = false
    // The read in loop() blocks. Closing the fd makes it throw, and running is already false, so
    // the worker thread exits.
    try { tun?.close() } catch (_: Exception) {}
    tun = null
    try { executor?.shutdownNow() } catch (_: Exception) {}
    executor = null
    // Runs after shutdownNow so blocks counted by the last queries still reach prefs.
    flushBlocked()

    ShieldPrefs.setStopped(this, reason)
    // Only a deliberate user stop clears the enabled flag; system-driven stops keep it on.
    if (reason == "user") ShieldPrefs.setEnabled(this, false)
    ShieldPrefs.addEvent(this, if (reason == "revoked") "revoked" else "stopped", mapOf("reason" to reason))
    stopForegroundCompat()
    emitStatus()
  }

  private fun stopForegroundCompat() {
    try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
  }

  private fun goForeground() {
    val n = ShieldNotifications.ongoing(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Prefer the systemExempted type, fall back to specialUse, then untyped.
      // The type used is recorded so the status can report it.
      try {
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        ShieldPrefs.setFgsType(this, "systemExempted")
        return
      } catch (e: Exception) {
        Log.w(TAG, "systemExempted refused, falling back to specialUse: ${e.message}")
      }
      try {
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        ShieldPrefs.setFgsType(this, "specialUse")
        return
      } catch (e2: Exception) {
        Log.w(TAG, "specialUse refused too: ${e2.message}")
        startForeground(NOTIF_ID, n)
        ShieldPrefs.setFgsType(this, "none")
        return
      }
    }
    startForeground(NOTIF_ID, n)
    ShieldPrefs.setFgsType(this, "legacy")
  }

  private fun buildTun(): ParcelFileDescriptor? {
    val b = Builder()
      .setSession("Sentrix")
      .setMtu(MTU)
      .addAddress("10.111.222.1", 24)
      .addDnsServer(FAKE_DNS4)
      .addRoute(FAKE_DNS4, 32)

    // IPv6 sentinel DNS server.
    try {
      // IPv6 is optional. If it fails, the tunnel is IPv4-only.
      b.addAddress("fd00:6666:6666::1", 64)
        .addDnsServer(FAKE_DNS6)
        .addRoute(FAKE_DNS6, 128)
    } catch (e: Exception) {
      Log.w(TAG, "ipv6 not added: ${e.message}")
    }

    for (ip in EXTRA_ROUTES4) {
      // A rejected route is skipped and the remaining ones are still added.
      try { b.addRoute(ip, 32) } catch (_: Exception) {}
    }
    for (ip in EXTRA_ROUTES6) {
      try { b.addRoute(ip, 128) } catch (_: Exception) {}
    }

    // The loop relies on read() blocking rather than returning 0 in a busy loop.
    b.setBlocking(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Without this, Android 10+ reports the VPN network as metered.
      b.setMetered(false)
    }

    // Tapping the VPN entry in Settings opens the app.
    packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
      val pi = PendingIntent.getActivity(
        this, 0, launch,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      b.setConfigureIntent(pi)
    }

    // Returns null when VPN consent has not been granted.
    return b.establish()
  }

  private fun systemDnsServers(): List<InetAddress> {
    val out = ArrayList<InetAddress>()
    try {
      val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      for (net in cm.allNetworks) {
        val caps = cm.getNetworkCapabilities(net) ?: continue
        // Skips VPN networks so the tunnel's own fake DNS is never used as an upstream.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
        val lp = cm.getLinkProperties(net) ?: continue
        // The same server can appear on several networks; it is kept once.
        for (a in lp.dnsServers) if (!out.contains(a)) out.add(a)
      }
    } catch (_: Exception) {}
    return out
  }

  /**
   * Drain the TUN fd, answer each DNS query and write the reply back.
   * Blocks on a blocking read; stopTunnel() closes the fd to unblock us.
   */
  private fun loop(fd: ParcelFileDescriptor) {
    val input = FileInputStream(fd.fileDescriptor)
    val output = FileOutputStream(fd.fileDescriptor)
    // Larger than the MTU, so any packet the TUN delivers fits in one read.
    val buf = ByteArray(32767)

    while (running) {
      val n = try {
        input.read(buf)
      } catch (e: Exception) {
        // fd closed during normal shutdown
        break
      }
      if (n < 0) break
      if (n == 0) continue

      val pkt = Packets.parseUdp(buf, n) ?: continue
      if (pkt.dstPort != 53) continue // only DNS is meant to reach the fake server
      val payload = pkt.payload
      val q = Dns.parseQuestion(payload) ?: continue

      handleQuery(pkt, payload, q, output)
    }
    Log.i(TAG, "tunnel loop ended")
  }

  private fun handleQuery(pkt: UdpPacket, payload: ByteArray, q: DnsQuestion, out: FileOutputStream) {
    val cal = Calendar.getInstance()
    // Minutes since midnight, e.g. 14:30 gives 870.
    val mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    val wd = cal.get(Calendar.DAY_OF_WEEK) - 1 // 0 = Sunday, matches schedule dow
    val decision = rules.decide(q.name, mins, wd)

    when (decision) {
      is Decision.Block -> {
        countBlocked()
        write(out, pkt, blockedAnswer(payload, q))
        // Off the read thread, since it touches prefs and notifications.
        if (decision.nudge) submit { maybeNudge() }
      }
      is Decision.Nx -> {
        write(out, pkt, Dns.response(payload, q, Dns.RCODE_NXDOMAIN, emptyList(), 300))
      }
      is Decision.Safe -> {
        // Upstream lookups run on the executor so one slow resolver never stalls the read loop.
        // Replies can therefore go out in any order.
        submit { write(out, pkt, safeAnswer(payload, q, decision.target)) }
      }
      is Decision.Allow, is Decision.AllowPlain -> {
        submit {
          // Read once so the null check and the forward use the same instance.
          val up = upstream
          val reply = up?.forward(payload, plain = decision is Decision.AllowPlain)
          if (reply != null) {
            lastUpstream = up?.lastOkServer
            // 48 bytes covers an IPv6 header (40) plus UDP (8). A reply the TUN MTU would not fit
            // gets Dns.truncated instead.
            write(out, pkt, if (reply.size + 48 > MTU) Dns.truncated(payload, q) else DnsTtl.clamp(reply))
          } else {
            write(out, pkt, Dns.response(payload, q, Dns.RCODE_SERVFAIL, emptyList(), 0))
          }
        }
      }
    }
  }

  private fun submit(task: () -> Unit) {
    // After stopTunnel the executor is null and tasks are dropped, so late queries get no reply.
    val ex = executor ?: return
    try { ex.execute { try { task() } catch (e: Exception) { Log.w(TAG, "task failed", e) } } } catch (_: Exception) {}
  }

  private fun blockedAnswer(payload: ByteArray, q: DnsQuestion): ByteArray {
    // Blocked A/AAAA queries get an all-zero address with NOERROR.
    return when (q.qtype) {
      Dns.TYPE_A -> Dns.response(payload, q, Dns.RCODE_NOERROR, listOf(Dns.TYPE_A to ByteArray(4)), 60)
      Dns.TYPE_AAAA -> Dns.response(payload, q, Dns.RCODE_NOERROR, listOf(Dns.TYPE_AAAA to ByteArray(16)), 60)
      else -> Dns.response(payload, q, Dns.RCODE_NOERROR, emptyList(), 60)
    }
  }

  private fun safeAnswer(payload: ByteArray, q: DnsQuestion, target: String): ByteArray {
    // Only A queries get the safe target. Other types get NOERROR with no answers.
    if (q.qtype != Dns.TYPE_A) return Dns.response(payload, q, Dns.RCODE_NOERROR, emptyList(), 300)
    val ips = upstream?.resolve(target, Dns.TYPE_A) ?: emptyList()
    // SERVFAIL when the target cannot be resolved.
    if (ips.isEmpty()) return Dns.response(payload, q, Dns.RCODE_SERVFAIL, emptyList(), 0)
    return Dns.response(payload, q, Dns.RCODE_NOERROR, ips.map { Dns.TYPE_A to it }, 300)
  }

  private fun write(out: FileOutputStream, pkt: UdpPacket, dnsPayload: ByteArray) {
    val response = Packets.buildReply(pkt, dnsPayload)
    // Tasks write from several threads. The lock keeps each reply packet whole on the fd.
    synchronized(writeLock) {
      try { out.write(response) } catch (e: Exception) { Log.w(TAG, "write failed: ${e.message}") }
    }
  }

  @Synchronized
  private fun maybeNudge() {
    val now = System.currentTimeMillis()
    // An explicit suppression window is checked first, then the 15-minute cooldown. @Synchronized
    // stops two concurrent block tasks from both passing before lastNudgeAt is stored.
    if (now < ShieldPrefs.nudgeSuppressUntil(this)) return
    if (now - ShieldPrefs.lastNudgeAt(this) < NUDGE_COOLDOWN_MS) return
    ShieldPrefs.setLastNudgeAt(this, now)
    ShieldNotifications.nudge(this)
  }

  private fun countBlocked() {
    pendingBlocked.incrementAndGet()
    // Flushed on every block, so the pending count rarely exceeds one. The atomic covers the read
    // thread and stopTunnel.
    flushBlocked()
  }

  private fun flushBlocked() {
    val n = pendingBlocked.getAndSet(0)
    if (n > 0) ShieldPrefs.addBlocked(this, n)
  }

  private fun emitStatus() {
    try { ShieldBus.emit(ShieldStatus.map(this)) } catch (_: Exception) {}
  }
}
