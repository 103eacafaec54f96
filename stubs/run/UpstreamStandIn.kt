// Stand-in for the public DNS resolvers that the tunnel forwards to, which can't be reached here:
// Debian's dnsmasq with stubs/dnsmasq.conf, on 127.0.0.1 (the upstream that configs name) and
// 127.0.0.2 (the plain resolver). Started once, and stopped when this JVM exits; serveWifi()
// makes it the DNS server of the device's Wi-Fi.
package stubs

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import expo.modules.shield.Dns
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object UpstreamStandIn {
  @Synchronized
  fun start() {
    if (answers()) return
    val process = ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=stubs/dnsmasq.conf")
      .redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    repeat(50) {
      if (answers()) return
      Thread.sleep(100)
    }
    error("dnsmasq did not answer on 127.0.0.1:53")
  }

  /** Makes the device's first network its Wi-Fi, with internet access and this resolver as its DNS server. */
  fun serveWifi() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val wifi = cm.allNetworks.first()
    shadowOf(cm).setNetworkCapabilities(wifi, NetworkCapabilities.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())
    shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { addDnsServer(InetAddress.getByName("127.0.0.1")) })
  }

  private fun answers(): Boolean = try {
    DatagramSocket().use { socket ->
      socket.soTimeout = 200
      val query = Dns.buildQuery("news.example", Dns.TYPE_A)
      socket.send(DatagramPacket(query, query.size, InetAddress.getByName("127.0.0.1"), 53))
      socket.receive(DatagramPacket(ByteArray(512), 512))
      true
    }
  } catch (_: Exception) {
    false
  }
}
