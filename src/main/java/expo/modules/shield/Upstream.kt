package expo.modules.shield

import android.net.VpnService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * DNS over UDP/53, socket **protected** so it routes OUTSIDE the TUN.
 * Ordered upstream list with failover and a 60 s cooldown for servers that
 * failed; system resolvers are tried after the configured servers.
 *
 * Split-DNS: forward(query, timeout, plain=true) skips the configured
 * servers and uses the plain public resolvers in PLAIN_SERVERS instead.
 */
class Upstream(
    private val vpn: VpnService,
    servers: List<String>,
    private val systemDns: () -> List<InetAddress>,
) {
    @Volatile var servers: List<String> = servers

    companion object {
        val PLAIN_SERVERS = System.getProperty("shield.plainServers")?.split(',') ?: listOf("1.1.1.1", "1.0.0.1", "9.9.9.9")
    }

    private val failUntil = ConcurrentHashMap<String, Long>()   // host address → cooldown until

    private fun candidates(list: List<String> = servers): List<InetAddress> {
        val now = System.currentTimeMillis()
        val good = mutableListOf<InetAddress>()
        val dead = mutableListOf<InetAddress>()
        for (s in list) {
            val addr = runCatching { InetAddress.getByName(s) }.getOrNull() ?: continue
            // Servers still in cooldown are not dropped, only moved to the end, so they are still
            // tried once every other candidate has failed.
            if ((failUntil[addr.hostAddress ?: ""] ?: 0L) > now) dead.add(addr) else good.add(addr)
        }
        systemDns().forEach { if (it !in good) good.add(it) }   // system resolvers after configured ones
        good.addAll(dead)
        return good
    }

    private val cache = ConcurrentHashMap<String, Pair<Long, List<ByteArray>>>()

    @Volatile var lastOkServer: String? = null

    /** Best-effort synchronous forward. Returns the raw DNS response or null. */
    fun forward(payload: ByteArray, timeoutMs: Int = 2000, plain: Boolean = false): ByteArray? {
        for (addr in candidates(if (plain) PLAIN_SERVERS else servers)) {
            send(payload, addr, timeoutMs)?.let {
                lastOkServer = addr.hostAddress
                return it
            }
            // Any failure, including on system or plain resolvers, sets a 60 000 ms cooldown on
            // that address.
            failUntil[addr.hostAddress ?: ""] = System.currentTimeMillis() + 60_000
        }
        return null
    }

    private fun send(payload: ByteArray, addr: InetAddress, timeoutMs: Int): ByteArray? {
        var sock: DatagramSocket? = null
        return try {
            sock = DatagramSocket()
            vpn.protect(sock)            // bypass the TUN — critical
            sock.soTimeout = timeoutMs
            sock.send(DatagramPacket(payload, payload.size, addr, 53))
            // A datagram longer than 4096 bytes is cut to the buffer size.
            val buf = ByteArray(4096)
            val p = DatagramPacket(buf, buf.size)
            sock.receive(p)
            // A reply counts only if it holds a full 12-byte DNS header and echoes the query's
            // two-byte transaction ID; anything else is treated like a timeout.
            if (p.length < 12 || buf[0] != payload[0] || buf[1] != payload[1]) null
            else buf.copyOf(p.length)
        } catch (_: Exception) { null } finally { try { sock?.close() } catch (_: Exception) {} }
    }

    /** Resolve a hostname (type 1 = A, 28 = AAAA) via the upstream, cached. */
    fun resolve(name: String, type: Int): List<ByteArray> {
        val key = "$type:$name"
        val now = System.currentTimeMillis()
        cache[key]?.let { if (it.first > now) return it.second }
        val resp = forward(Dns.buildQuery(name, type)) ?: return emptyList()
        val ips = Dns.extractAddresses(resp, type)
        // Empty answers are never cached, so a failed lookup is retried on the next call.
        if (ips.isNotEmpty()) cache[key] = (now + 10 * 60_000) to ips  // 10-min TTL
        return ips
    }
}
