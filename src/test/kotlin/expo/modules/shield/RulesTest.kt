/*
 * Tests Rules.fromJson and decide with no Android needed. Each case builds rules from a JSON
 * config and names the decision for one host name, minute of the day and day of the week.
 */
package expo.modules.shield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class RulesTest {
  /**
   * Turns each Decision into a word so that cases compare strings; by default the time is minute
   * 600, 10:00, on day 1.
   */
  private fun decide(json: String, name: String, minute: Int = 600, dow: Int = 1) =
    when (val d = Rules.fromJson(json).decide(name, minute, dow)) {
      is Decision.Block -> if (d.nudge) "nudge" else "block"
      is Decision.Safe -> d.target
      Decision.Nx -> "nx"
      // An allowlisted name gets plain resolution; any other decision reads as allow.
      Decision.AllowPlain -> "plain"
      else -> "allow"
    }

  @Test
  fun staticBlocksByDomainSuffixTldAndKeyword() {
    val json = """{"blocked":["bad.example"],"tlds":["zip"],"keywords":["casino"],"nxdomain":["gone.example"]}"""
    assertEquals("block", decide(json, "www.bad.example"))
    assertEquals("block", decide(json, "files.zip"))
    assertEquals("block", decide(json, "bestcasino.com"))
    assertEquals("nx", decide(json, "gone.example"))
    // notbad.example contains bad.example, but not after a dot, so a blocked name matches only
    // whole labels.
    assertEquals("allow", decide(json, "notbad.example"))
  }

  @Test
  fun allowlistBeatsEveryBlockAndSkipsSafeSearch() {
    val json = """{"blocked":["example.com"],"tlds":["com"],"keywords":["google"],"allowed":["ok.example.com","www.google.com"],
      "schedules":[{"days":[0,1,2,3,4,5,6],"start":0,"end":0,"blocked":["google.com"]}]}"""
    assertEquals("plain", decide(json, "ok.example.com"))
    assertEquals("plain", decide(json, "www.google.com"))
  }

  @Test
  fun safeSearchRewritesSearchAndVideoHosts() {
    assertEquals("forcesafesearch.google.com", decide("{}", "www.google.com"))
    assertEquals("forcesafesearch.google.com", decide("{}", "www.google.co.uk"))
    assertEquals("restrict.youtube.com", decide("{}", "www.youtube.com"))
    assertEquals("restrictmoderate.youtube.com", decide("""{"youtube":"moderate"}""", "m.youtube.com"))
    assertEquals("allow", decide("""{"youtube":"off"}""", "www.youtube.com"))
    assertEquals("strict.bing.com", decide("{}", "www.bing.com"))
    assertEquals("allow", decide("""{"safeSearch":false}""", "www.google.com"))
  }

  @Test
  fun schedulesBlockOnlyWhileActive() {
    // Minutes count from midnight: 540 to 1020 is 09:00 to 17:00, so 600 blocks and 1100, 18:20,
    // does not.
    val day = """{"schedules":[{"days":[1],"start":540,"end":1020,"blocked":["game.example"]}]}"""
    assertEquals("block", decide(day, "game.example", 600, 1))
    assertEquals("allow", decide(day, "game.example", 1100, 1))
    // Friday 22:00 to 06:00 wraps midnight: the early hours belong to Saturday.
    val night = """{"schedules":[{"days":[5],"start":1320,"end":360,"tlds":["xyz"],"keywords":["chat"]}]}"""
    assertEquals("block", decide(night, "a.xyz", 1400, 5))
    assertEquals("block", decide(night, "livechat.net", 100, 6))
    // 400 on Saturday is 06:40, past the 06:00 end; 100 on Friday is before that night's 22:00
    // start.
    assertEquals("allow", decide(night, "a.xyz", 400, 6))
    assertEquals("allow", decide(night, "a.xyz", 100, 5))
  }

  @Test
  fun blockedNameNudgesOnlyWhenTheGroupIsOn() {
    // The nudge group repeats the block lists; only nudgeOn decides whether a match nudges or
    // simply blocks.
    val group = """"blocked":["bad.example"],"tlds":["zip"]"""
    val on = """{"blocked":["bad.example"],"tlds":["zip"],"nudge":{"nudgeOn":true,$group}}"""
    assertEquals("nudge", decide(on, "bad.example"))
    assertEquals("nudge", decide(on, "x.zip"))
    assertEquals("block", decide("""{"blocked":["bad.example"],"nudge":{$group}}""", "bad.example"))
  }

  @Test
  fun malformedJsonGivesTheEmptyRules() {
    val rules = Rules.fromJson("{not json")
    // Unreadable JSON leaves the default upstreams and safe search on.
    assertSame(Rules.DEFAULT_UPSTREAMS, rules.upstreams)
    assertEquals("forcesafesearch.google.com", decide("{not json", "www.google.com"))
  }

  @Test
  fun configuredNameWithTrailingDotStillMatches() {
    // A configured name loses its case and trailing dot, and a queried name its trailing dot,
    // before matching.
    assertEquals("block", decide("""{"blocked":["Bad.Example."]}""", "www.bad.example"))
    assertEquals("block", decide("""{"blocked":["bad.example"]}""", "bad.example."))
  }
}
