package expo.modules.shield

/**
 * Caps the TTL of every record in a DNS response at a maximum, rewriting the
 * TTL fields in place. Malformed messages are returned as they are.
 */
object DnsTtl {
  const val MAX_UPSTREAM_TTL = 30
  private const val TYPE_OPT = 41

  fun clamp(msg: ByteArray, maxTtl: Int = MAX_UPSTREAM_TTL): ByteArray {
    if (msg.size < 12) return msg

    var pos = 12
    val qdCount = u16(msg, 4)
    val rrCount = u16(msg, 6) + u16(msg, 8) + u16(msg, 10)

    repeat(qdCount) {
      pos = skipName(msg, pos) ?: return msg
      pos += 4
      if (pos > msg.size) return msg
    }

    repeat(rrCount) {
      pos = skipName(msg, pos) ?: return msg
      if (pos + 10 > msg.size) return msg
      val type = u16(msg, pos)
      // OPT's "TTL" field carries the extended-version bits, not a TTL.
      if (type != TYPE_OPT && u32(msg, pos + 4) > maxTtl) {
        put32(msg, pos + 4, maxTtl)
      }
      pos += 10 + u16(msg, pos + 8)
      if (pos > msg.size) return msg
    }

    return msg
  }

  /** Offset just past a (possibly compressed) name, or null on malformed data. */
  private fun skipName(buf: ByteArray, start: Int): Int? {
    var pos = start
    var hops = 0
    while (true) {
      if (pos >= buf.size) return null
      val len = buf[pos].toInt() and 0xFF
      when {
        len == 0 -> return pos + 1
        // Compression pointer always terminates the name.
        len and 0xC0 == 0xC0 ->
          return if (pos + 2 <= buf.size) pos + 2 else null
        len and 0xC0 != 0 -> return null
      }
      if (++hops > 128) return null
      pos += 1 + len
    }
  }

  private fun u16(buf: ByteArray, offset: Int): Int =
    ((buf[offset].toInt() and 0xFF) shl 8) or (buf[offset + 1].toInt() and 0xFF)

  private fun u32(buf: ByteArray, offset: Int): Long =
    ((buf[offset].toLong() and 0xFF) shl 24) or
      ((buf[offset + 1].toLong() and 0xFF) shl 16) or
      ((buf[offset + 2].toLong() and 0xFF) shl 8) or
      (buf[offset + 3].toLong() and 0xFF)

  private fun put32(buf: ByteArray, offset: Int, value: Int) {
    buf[offset] = (value ushr 24).toByte()
    buf[offset + 1] = (value ushr 16).toByte()
    buf[offset + 2] = (value ushr 8).toByte()
    buf[offset + 3] = value.toByte()
  }
}
