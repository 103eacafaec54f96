package expo.modules.shield

/** The first question of a parsed DNS query. */
class DnsQuestion(
  val id: Int,
  val flags: Int,
  /** Lowercased, no trailing dot. */
  val name: String,
  val qtype: Int,
  val qclass: Int,
  /** Offset just past the question section, where answers begin. */
  val questionEnd: Int,
)
