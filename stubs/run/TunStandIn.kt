// Stand-in for the TUN device, which can't be had here. Robolectric's VpnService.Builder
// establishes nothing, so this shadow hands the service one end of a UNIX-domain socket pair as
// its TUN fd; the other end is the device's apps, which send DNS queries through query().
// Like a real TUN, establish() gives nothing while VPN consent is missing.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import expo.modules.shield.Packets
import expo.modules.shield.ShieldVpnService
import expo.modules.shield.UdpPacket
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
  /** Sockets reach the stand-in resolvers directly: there is no tunnel to keep them out of. */
  @Implementation
  protected fun protect(socket: DatagramSocket) = true
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  @RealObject
  private lateinit var builder: VpnService.Builder

  @Implementation
  protected fun addAddress(address: String, prefixLength: Int) = builder

  @Implementation
  protected fun addRoute(address: String, prefixLength: Int) = builder

  @Implementation
  protected fun addDnsServer(address: String) = builder

  @Implementation
  protected fun establish(): ParcelFileDescriptor? {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
    val path = Files.createTempDirectory("tun").resolve("tun")
    val address = UnixDomainSocketAddress.of(path)
    val device = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address).use {
      TunStandIn.apps = SocketChannel.open(address).apply { configureBlocking(false) }
      it.accept()
    }
    Files.delete(path)
    Files.delete(path.parent)
    return TunFd(device)
  }
}

private fun fdOf(channel: SocketChannel) =
  channel.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(channel) as FileDescriptor

private class TunFd(private val device: SocketChannel) : ParcelFileDescriptor(fdOf(device)) {
  override fun getFileDescriptor() = fdOf(device)

  /** A blocked read on the fd returns at once. */
  override fun close() {
    try {
      device.shutdownInput()
      device.shutdownOutput()
    } catch (_: Exception) {}
    device.close()
    super.close()
  }
}

object TunStandIn {
  /** The apps' end of the TUN established last. */
  @Volatile var apps: SocketChannel? = null

  private val APP = InetAddress.getByName("10.111.222.1").address
  private val SENTINEL = InetAddress.getByName(ShieldVpnService.FAKE_DNS4).address

  /** Sends [dns] from an app to the tunnel's DNS sentinel in one IPv4 UDP packet; the DNS reply, or null. */
  @Synchronized
  fun query(dns: ByteArray, timeoutMs: Long = 6000): ByteArray? {
    val channel = apps ?: return null
    // buildReply swaps the ends: this packet goes from the app to the sentinel's port 53.
    channel.write(ByteBuffer.wrap(Packets.buildReply(UdpPacket(4, SENTINEL, APP, 53, 40000, dns), dns)))
    val ready = Selector.open().use { selector ->
      channel.register(selector, SelectionKey.OP_READ)
      selector.select(timeoutMs) > 0
    }
    if (!ready) return null
    val buf = ByteBuffer.allocate(65536)
    val n = channel.read(buf)
    return if (n <= 0) null else Packets.parseUdp(buf.array(), n)?.payload
  }
}
