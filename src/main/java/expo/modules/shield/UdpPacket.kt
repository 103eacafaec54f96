package expo.modules.shield

/** A UDP packet parsed from the TUN interface. */
class UdpPacket(
  val version: Int, // 4 or 6
  val src: ByteArray,
  val dst: ByteArray,
  val srcPort: Int,
  val dstPort: Int,
  val payload: ByteArray
)
