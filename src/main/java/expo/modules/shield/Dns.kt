package expo.modules.shield

import java.util.Locale
import java.util.concurrent.ThreadLocalRandom

/**
 * DNS wire format: query parsing plus hand-built answers.
 */
object Dns {
  const val TYPE_A = 1
  const val TYPE_CNAME = 5
  const val TYPE_AAAA = 28
  const val TYPE_HTTPS = 65

  const val RCODE_NOERROR = 0
  /** Server failure; also reported for responses too short to carry a header. */
  const val RCODE_SERVFAIL = 2
  const val RCODE_NXDOMAIN = 3

  /** Parse the first question of a DNS query. */
  fun parseQuestion(packet: ByteArray): DnsQuestion? {
    if (packet.size < 12 + 5) {
      return null
    }

    val id = Packets.u16(packet, 0)
    val flags = Packets.u16(packet, 2)

    // QR bit set means this is a response, not a query.
    if (flags and 0x8000 != 0) {
      return null
    }

    // QDCOUNT must be at least 1.
    if (Packets.u16(packet, 4) < 1) {
      return null
    }

    // QNAME: length-prefixed labels, 0x00 terminated. Compression pointers
    // are not expected in a query question; treat them as malformed.
    var pos = 12
    val nameBuilder = StringBuilder()
    while (true) {
      if (pos >= packet.size) {
        return null
      }

      val len = packet[pos].toInt() and 0xFF

      when {
        len == 0 -> {
          pos++
          break
        }

        len and 0xC0 != 0 -> return null

        else -> {
          if (pos + 1 + len > packet.size) {
            return null
          }

          if (nameBuilder.isNotEmpty()) {
            nameBuilder.append('.')
          }

          for (i in 1..len) {
            nameBuilder.append((packet[pos + i].toInt() and 0xFF).toChar())
          }

          pos += 1 + len

          // RFC 1035 caps dotted wire names at 255 bytes. A larger one is malformed.
          if (nameBuilder.length > 253) {
            return null
          }
        }
      }
    }

    if (pos + 4 > packet.size) {
      return null
    }

    val qtype = Packets.u16(packet, pos)
    pos += 2
    val qclass = Packets.u16(packet, pos)
    pos += 2

    val name = nameBuilder.toString().lowercase(Locale.ROOT)
    return DnsQuestion(id, flags, name, qtype, qclass, pos)
  }

  /**
   * Build a response from a query plus an RCODE and optional answers.
   *
   * @param answers list of (typeCode, rdata) records appended to the answer
   *   section with a pointer back to the question name.
   */
  fun response(
    query: ByteArray,
    question: DnsQuestion,
    rcode: Int,
    answers: List<Pair<Int, ByteArray>>,
    ttl: Int,
  ): ByteArray {
    val answerSize = answers.sumOf { 12 + it.second.size }
    val response = ByteArray(question.questionEnd + answerSize)
    System.arraycopy(query, 0, response, 0, question.questionEnd)

    val flags = (0x8000 or 0x0080) or (question.flags and 0x0100) or (rcode and 0x000F)
    Packets.put16(response, 2, flags)

    Packets.put16(response, 4, 1)
    Packets.put16(response, 6, answers.size)
    Packets.put16(response, 8, 0)
    Packets.put16(response, 10, 0)

    var pos = question.questionEnd
    for ((type, rdata) in answers) {
      response[pos] = 0xC0.toByte()
      response[pos + 1] = 12.toByte()
      Packets.put16(response, pos + 2, type)
      Packets.put16(response, pos + 4, 1)
      Packets.put32(response, pos + 6, ttl)
      Packets.put16(response, pos + 10, rdata.size)
      System.arraycopy(rdata, 0, response, pos + 12, rdata.size)
      pos += 12 + rdata.size
    }

    return response
  }

  /** Empty NOERROR response with the TC (truncated) bit set. */
  fun truncated(query: ByteArray, question: DnsQuestion): ByteArray {
    val response = response(query, question, RCODE_NOERROR, emptyList(), 0)
    Packets.put16(response, 2, Packets.u16(response, 2) or 0x0200)
    return response
  }

  /** Standard recursive query for the given name and type. */
  fun buildQuery(name: String, qtype: Int): ByteArray {
    val labels = name.trimEnd('.').split('.')
    val qnameLen = labels.sumOf { 1 + it.length } + 1
    val buffer = ByteArray(12 + qnameLen + 4)

    Packets.put16(buffer, 0, ThreadLocalRandom.current().nextInt(1, 0xFFFF))
    Packets.put16(buffer, 2, 0x0100)
    Packets.put16(buffer, 4, 1)

    var pos = 12
    for (label in labels) {
      val bytes = label.toByteArray(Charsets.US_ASCII)
      buffer[pos++] = bytes.size.toByte()
      System.arraycopy(bytes, 0, buffer, pos, bytes.size)
      pos += bytes.size
    }

    buffer[pos++] = 0
    Packets.put16(buffer, pos, qtype)
    pos += 2
    Packets.put16(buffer, pos, 1)
    return buffer
  }

  /** RCODE of a DNS response (second header word, low 4 bits). */
  fun rcode(resp: ByteArray): Int {
    if (resp.size < 12) {
      return RCODE_SERVFAIL
    }

    return Packets.u16(resp, 2) and 0x000F
  }

  private fun skipName(packet: ByteArray, start: Int): Int {
    var pos = start

    while (pos < packet.size) {
      val len = packet[pos].toInt() and 0xFF

      when {
        len == 0 -> return pos + 1
        len and 0xC0 == 0xC0 -> return pos + 2
        else -> pos += 1 + len
      }
    }

    return -1
  }

  /** Rdata of the answer records of the wanted type (other records, such as CNAMEs, are skipped). */
  fun extractAddresses(resp: ByteArray, wantType: Int): List<ByteArray> {
    val out = mutableListOf<ByteArray>()

    if (resp.size < 12) {
      return out
    }

    val qdCount = Packets.u16(resp, 4)
    val anCount = Packets.u16(resp, 6)
    var pos = 12

    repeat(qdCount) {
      pos = skipName(resp, pos)
      if (pos < 0) return out
      pos += 4
    }

    repeat(anCount) {
      pos = skipName(resp, pos)
      if (pos < 0 || pos + 10 > resp.size) return out

      val type = Packets.u16(resp, pos)
      val rdLen = Packets.u16(resp, pos + 8)
      val rdStart = pos + 10
      if (rdStart + rdLen > resp.size) return out
      if (type == wantType) out.add(resp.copyOfRange(rdStart, rdStart + rdLen))
      pos = rdStart + rdLen
    }

    return out
  }
}
