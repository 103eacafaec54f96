/*
 * Parses raw IP packets held in byte arrays into UdpPacket values and builds reply packets with
 * headers and checksums filled in. parseUdp copies the addresses, ports and UDP payload out of the
 * buffer. buildReply takes a parsed query and a new payload, swaps the endpoints, and hands off to
 * buildV4 or buildV6 by the query's version. Both builders zero the checksum fields and fill every
 * other byte before calling checksum with a pseudoSum seed, because the sum covers the region it
 * is written into. All multi-byte fields are big-endian.
 */
package expo.modules.shield

/**
 * IPv4/IPv6 + UDP packet parsing and construction with checksums.
 * Only UDP datagrams are parsed; other protocols and IPv4 fragments are rejected.
 */
internal object Packets {

    /**
     * Reads a big-endian unsigned 16-bit value; masking each byte with 0xFF stops sign extension,
     * so bytes 0xFF 0xFE give 65534 rather than a negative number.
     */
    fun u16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

    /**
     * Writes only the low 16 bits of v, big-endian; any higher bits are dropped.
     */
    fun put16(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v shr 8) and 0xFF).toByte()
        b[off + 1] = (v and 0xFF).toByte()
    }

    /**
     * Writes all 32 bits big-endian; ushr keeps sign bits out of the top byte when v is negative.
     */
    fun put32(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v ushr 24) and 0xFF).toByte()
        b[off + 1] = ((v ushr 16) and 0xFF).toByte()
        b[off + 2] = ((v ushr 8) and 0xFF).toByte()
        b[off + 3] = (v and 0xFF).toByte()
    }

    /** Parse an IPv4 or IPv6 + UDP packet, or null if it isn't a forwardable UDP datagram. */
    fun parseUdp(buf: ByteArray, len: Int): UdpPacket? {
        // 28 bytes is a minimal IPv4 header plus a UDP header, so nothing shorter can be a UDP
        // datagram of either version.
        if (len < 28) return null
        val version = buf[0].toInt() ushr 4 and 0xF
        return when (version) {
            4 -> {
                // The low nibble counts 32-bit words, so 0x45 gives a 20-byte header; options move
                // the UDP header further in.
                val ihl = (buf[0].toInt() and 0xF) * 4
                if (ihl < 20 || len < ihl + 8) return null
                if (buf[9].toInt() and 0xFF != 17) return null            // not UDP
                // Masks off the flag bits and keeps the 13-bit fragment offset; a later fragment
                // has no UDP header at this position.
                if (u16(buf, 6) and 0x1FFF != 0) return null              // fragmented
                // Clamping to len stops a header that claims more bytes than were read from
                // pushing the slices past the buffer.
                val totalLen = u16(buf, 2).coerceAtMost(len)
                val srcPort = u16(buf, ihl)
                val dstPort = u16(buf, ihl + 2)
                val udpLen = u16(buf, ihl + 4)
                // The UDP length must fit inside the IP total length; e.g. ihl 20 and udpLen 40
                // need totalLen of at least 60, and the payload is bytes 28 until 60.
                if (udpLen < 8 || ihl + udpLen > totalLen) return null
                UdpPacket(
                    version = 4,
                    src = buf.copyOfRange(12, 16),
                    dst = buf.copyOfRange(16, 20),
                    srcPort = srcPort,
                    dstPort = dstPort,
                    payload = buf.copyOfRange(ihl + 8, ihl + udpLen),
                )
            }
            6 -> {
                // A 40-byte fixed header plus an 8-byte UDP header; extension headers are not
                // walked, so a packet that carries any fails the next check.
                if (len < 40 + 8) return null
                if (buf[6].toInt() and 0xFF != 17) return null            // next header = UDP, no ext headers
                val payloadLen = u16(buf, 4)
                if (payloadLen < 8 || 40 + payloadLen > len) return null
                val udpOff = 40
                val srcPort = u16(buf, udpOff)
                val dstPort = u16(buf, udpOff + 2)
                val udpLen = u16(buf, udpOff + 4)
                if (udpLen < 8 || udpOff + udpLen > len) return null
                UdpPacket(
                    version = 6,
                    src = buf.copyOfRange(8, 24),
                    dst = buf.copyOfRange(24, 40),
                    srcPort = srcPort,
                    dstPort = dstPort,
                    payload = buf.copyOfRange(udpOff + 8, udpOff + udpLen),
                )
            }
            else -> null
        }
    }

    /** Build a reply datagram from the server (dst of the query) back to the client (src of the query). */
    fun buildReply(q: UdpPacket, payload: ByteArray): ByteArray = when (q.version) {
        // Addresses and ports are swapped so the reply comes from the server the client queried;
        // any version other than 4 is built as IPv6.
        4 -> buildV4(src = q.dst, dst = q.src, sport = q.dstPort, dport = q.srcPort, payload = payload)
        else -> buildV6(src = q.dst, dst = q.src, sport = q.dstPort, dport = q.srcPort, payload = payload)
    }

    private fun buildV4(src: ByteArray, dst: ByteArray, sport: Int, dport: Int, payload: ByteArray): ByteArray {
        // A 20-byte IPv4 header without options plus an 8-byte UDP header; e.g. a 100-byte payload
        // gives 128.
        val totalLen = 20 + 8 + payload.size
        val p = ByteArray(totalLen)
        // IPv4 header
        p[0] = 0x45                       // version 4, IHL 5
        p[1] = 0
        put16(p, 2, totalLen)
        put16(p, 4, 0)                    // id
        put16(p, 6, 0x4000)               // don't fragment
        p[8] = 64                         // TTL
        p[9] = 17                         // UDP
        put16(p, 10, 0)                   // checksum (filled below)
        System.arraycopy(src, 0, p, 12, 4)
        System.arraycopy(dst, 0, p, 16, 4)
        put16(p, 20, sport)
        put16(p, 22, dport)
        put16(p, 24, 8 + payload.size)    // UDP length
        put16(p, 26, 0)                   // UDP checksum (filled below)
        System.arraycopy(payload, 0, p, 28, payload.size)
        // The header checksum covers only the first 20 bytes; the UDP sum that follows does not
        // include them.
        put16(p, 10, checksum(p, 0, 20, 0))
        // The UDP checksum spans header and payload and is seeded with the pseudo-header: both
        // addresses, protocol 17 and the UDP length.
        val udpSum = checksum(p, 20, 8 + payload.size, pseudoSum(src, dst, 17, 8 + payload.size))
        // A computed 0 is sent as 0xFFFF because a zero UDP checksum field means no checksum; in
        // ones' complement both stand for the same value.
        put16(p, 26, if (udpSum == 0) 0xFFFF else udpSum)
        return p
    }

    private fun buildV6(src: ByteArray, dst: ByteArray, sport: Int, dport: Int, payload: ByteArray): ByteArray {
        val udpLen = 8 + payload.size
        val totalLen = 40 + udpLen
        val p = ByteArray(totalLen)
        p[0] = 0x60                       // version 6
        // The IPv6 payload length counts only what follows the 40-byte fixed header, here the UDP
        // header and payload.
        put16(p, 4, udpLen)               // payload length
        p[6] = 17                         // next header = UDP
        p[7] = 64                         // hop limit
        System.arraycopy(src, 0, p, 8, 16)
        System.arraycopy(dst, 0, p, 24, 16)
        put16(p, 40, sport)
        put16(p, 42, dport)
        put16(p, 44, udpLen)              // UDP length
        put16(p, 46, 0)                   // checksum (written below)
        System.arraycopy(payload, 0, p, 48, payload.size)
        val sum = checksum(p, 40, udpLen, pseudoSum(src, dst, 17, udpLen))
        put16(p, 46, if (sum == 0) 0xFFFF else sum)   // UDP/IPv6 must not be 0
        return p
    }

    /**
     * Sums 16-bit big-endian words into a Long so no carries are lost, folds the carries back in,
     * and returns the ones' complement. Example: a sum of 0x12345 folds to 0x2345 + 1 = 0x2346,
     * and the result is 0xDCB9.
     */
    private fun checksum(b: ByteArray, off: Int, len: Int, initial: Long): Int {
        var sum = initial
        var i = off
        var n = len
        while (n > 1) {
            sum += (((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)).toLong()
            i += 2; n -= 2
        }
        // An odd trailing byte counts as the high byte of a word padded with zero.
        if (n == 1) sum += ((b[i].toInt() and 0xFF) shl 8).toLong()
        // Loops because adding a carry back in can produce another carry.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /** Pseudo-header partial sum: src + dst + {proto,len}. */
    private fun pseudoSum(src: ByteArray, dst: ByteArray, proto: Int, len: Int): Long {
        // Walks each address two bytes at a time, which needs an even length; parseUdp copies 4
        // bytes for IPv4 and 16 for IPv6.
        var sum = 0L
        var i = 0
        while (i < src.size) {
            sum += (((src[i].toInt() and 0xFF) shl 8) or (src[i + 1].toInt() and 0xFF)).toLong(); i += 2
        }
        i = 0
        while (i < dst.size) {
            sum += (((dst[i].toInt() and 0xFF) shl 8) or (dst[i + 1].toInt() and 0xFF)).toLong(); i += 2
        }
        // Protocol and length are added as plain numbers, as their 16-bit words in the
        // pseudo-header would be; checksum folds any carry.
        return sum + proto + len
    }
}
