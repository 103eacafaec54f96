/*
 * Holds the parsed filtering rules and turns each queried host name into a Decision. fromJson
 * builds the rules from JSON text, lowercasing every entry, and falls back to empty() on blank or
 * malformed input. decide normalises the query the same way, then tries fixed exemptions, the
 * allowlist, the static denylist, each active Schedule and finally safe-search rewriting, and
 * returns at the first hit. The companion helpers inDomainSet, hasTld and hasKeyword serve the
 * static rules, the nudge group and every Schedule, so all three groups match names the same way.
 */
package expo.modules.shield

import java.util.HashSet

import org.json.JSONArray
import org.json.JSONObject

/**
 * The compiled rule set. All matching is host-name based. Block checks are suffix-aware
 * (`example.com` matches its subdomains). Rules JSON is parsed via [fromJson].
 */
internal class Rules(
    val blocked: HashSet<String>,      // blocked hosts/domains
    val allowed: HashSet<String>,      // allowlist (overrides every denylist)
    val tlds: HashSet<String>,         // blocked top-level domains
    val keywords: List<String>,        // substring matches against the host's name part
    val nxdomain: HashSet<String>,     // hosts to answer NXDOMAIN
    val safeSearch: Boolean,
    val youtube: String,               // strict | moderate | off
    val upstreams: List<String>,       // plain-DNS upstreams
    val schedules: List<Schedule>,
    val nudgeOn: Boolean = false,      // nudge group active
    val nudgeBlocked: HashSet<String> = HashSet(),
    val nudgeTlds: HashSet<String> = HashSet(),
    val nudgeKeywords: List<String> = emptyList(),
) {

    /**
     * Evaluate a query for `name` at [minute]-of-day / [dow], in priority order:
     * static block > schedule block > safe-search rewrite > allow.
     */
    fun decide(rawName: String, minute: Int, dow: Int): Decision {
        // This normalisation must match toSet's, e.g. "Ads.Example.COM." becomes
        // "ads.example.com", so that lookups compare like with like.
        val name = rawName.lowercase().trimEnd('.')
        if (name.isEmpty()) return Decision.Allow
        // An exact match only, unlike the suffix-aware sets, and it is checked before every allow
        // rule below.
        if (name in nxdomain) return Decision.Nx

        // Safe-search targets are allowed first so a rewritten query is never caught by a broad
        // rule such as a blocked parent domain.
        if (name in SAFE_TARGETS) return Decision.Allow
        // Matches the suffix itself or any name under it, e.g. "printer.local".
        for (z in ALWAYS_ALLOW_SUFFIX) if (name == z || name.endsWith(".$z")) return Decision.Allow

        // Allow list overrides every denylist (including scheduled blocks) and skips safe-search rewriting.
        if (inDomainSet(name, allowed)) return Decision.AllowPlain

        // Static block set — always active.
        if (inDomainSet(name, blocked) || hasTld(name, tlds) || hasKeyword(name, keywords)) {
            // The Boolean records whether the name also falls in the nudge group; scheduled blocks
            // below always pass false.
            return Decision.Block(nudges(name))
        }

        // Focus schedules: while one is active, block its (and only its) group.
        for (s in schedules) {
            // Schedules are tried in list order, inactive ones are skipped, and the first active
            // one that matches wins.
            if (!s.activeAt(minute, dow)) continue
            if (inDomainSet(name, s.blocked) || hasTld(name, s.tlds) || hasKeyword(name, s.keywords)) {
                return Decision.Block(false)
            }
        }

        // Reached only when nothing blocked the name, so a blocked search host is blocked rather
        // than rewritten.
        if (safeSearch) {
            val target = safeTarget(name)
            if (target != null) return Decision.Safe(target)
        }
        return Decision.Allow
    }

    /**
     * True for any Block whatever its nudge flag; every other Decision gives false.
     */
    fun isBlockedNow(name: String, minute: Int, dow: Int): Boolean = decide(name, minute, dow) is Decision.Block

    /** Whether a blocked name is also in the nudge group. */
    private fun nudges(name: String): Boolean {
        // With the group switched off, no name nudges, even when the nudge sets hold entries.
        if (!nudgeOn) return false
        return inDomainSet(name, nudgeBlocked) || hasTld(name, nudgeTlds) || hasKeyword(name, nudgeKeywords)
    }

    private fun safeTarget(name: String): String? {
        if (GOOGLE.matches(name)) return "forcesafesearch.google.com"
        if (name in YOUTUBE_HOSTS) {
            // Any youtube value other than moderate or off, including an unexpected one, falls
            // through to the strict target.
            return when (youtube) {
                "moderate" -> "restrictmoderate.youtube.com"
                "off" -> null
                else -> "restrict.youtube.com"
            }
        }
        if (name in BING_HOSTS) return "strict.bing.com"
        if (name in DDG_HOSTS) return "safe.duckduckgo.com"
        if (name in YANDEX_HOSTS) return "familysearch.yandex.ru"
        return null
    }

    companion object {
        /**
         * A comma-separated system property replaces the built-in list; its entries are used
         * exactly as split, without trimming.
         */
        val DEFAULT_UPSTREAMS = System.getProperty("shield.defaultUpstreams")?.split(',') ?: listOf("1.1.1.3", "1.0.0.3", "2606:4700:4700::1113", "2606:4700:4700::1003")

        // Safe-search replacement targets are always allowed and never rewritten.
        private val SAFE_TARGETS = setOf(
            "forcesafesearch.google.com",
            "restrict.youtube.com", "restrictmoderate.youtube.com",
            "strict.bing.com", "safe.duckduckgo.com", "familysearch.yandex.ru",
        )
        private val YOUTUBE_HOSTS = setOf(
            "youtube.com", "www.youtube.com", "m.youtube.com", "youtubei.googleapis.com", "youtube.googleapis.com",
            "www.youtube-nocookie.com", "youtube-nocookie.com",
        )
        private val BING_HOSTS = setOf("bing.com", "www.bing.com", "cn.bing.com", "edgeservices.bing.com")
        private val DDG_HOSTS = setOf(
            "duckduckgo.com", "www.duckduckgo.com", "start.duckduckgo.com",
            "html.duckduckgo.com", "lite.duckduckgo.com", "3g.duckduckgo.com",
        )
        private val YANDEX_HOSTS = setOf("yandex.ru", "www.yandex.ru", "yandex.com", "www.yandex.com", "ya.ru", "www.ya.ru")
        private val GOOGLE = Regex("(www\\.)?google(\\.com?)?\\.[a-z]{2,3}")
        private val ALWAYS_ALLOW_SUFFIX = listOf("localhost", "local", "arpa", "home.arpa", "internal", "")

        /**
         * Every block set starts empty, but safe search is on in strict mode, so a missing or
         * broken rules text still rewrites search hosts.
         */
        fun empty() = Rules(HashSet(), HashSet(), HashSet(), emptyList(), HashSet(), true, "strict", DEFAULT_UPSTREAMS, emptyList())

        fun fromJson(json: String?): Rules {
            if (json.isNullOrBlank()) return empty()
            return try {
                val o = JSONObject(json)
                val schedules = mutableListOf<Schedule>()
                val sa = o.optJSONArray("schedules")
                if (sa != null) {
                    for (i in 0 until sa.length()) {
                        val s = sa.getJSONObject(i)
                        // A schedule without start and end gets 0 for both, which Schedule treats
                        // as all day; one without days gets an empty set and is never active.
                        schedules.add(
                            Schedule(
                                days = s.optJSONArray("days").toIntSet(),
                                start = s.optInt("start", 0),
                                end = s.optInt("end", 0),
                                blocked = s.optJSONArray("blocked").toSet(),
                                keywords = s.optJSONArray("keywords").toList(),
                                tlds = s.optJSONArray("tlds").toSet(),
                            )
                        )
                    }
                }
                // An empty or missing list falls back to DEFAULT_UPSTREAMS below, so an absent key
                // does not leave the rules without upstreams.
                val upstreams = o.optJSONArray("upstreams").toList()
                // n may be null; the nullable-receiver toSet and toList below turn a missing nudge
                // object into empty collections.
                val n = o.optJSONObject("nudge")
                Rules(
                    blocked = o.optJSONArray("blocked").toSet(),
                    allowed = o.optJSONArray("allowed").toSet(),
                    tlds = o.optJSONArray("tlds").toSet(),
                    keywords = o.optJSONArray("keywords").toList(),
                    nxdomain = o.optJSONArray("nxdomain").toSet(),
                    safeSearch = o.optBoolean("safeSearch", true),
                    youtube = o.optString("youtube", "strict"),
                    upstreams = if (upstreams.isEmpty()) DEFAULT_UPSTREAMS else upstreams,
                    schedules = schedules,
                    nudgeOn = n?.optBoolean("nudgeOn", false) ?: false,
                    nudgeBlocked = n?.optJSONArray("blocked").toSet(),
                    nudgeTlds = n?.optJSONArray("tlds").toSet(),
                    nudgeKeywords = n?.optJSONArray("keywords").toList(),
                )
            } catch (e: Exception) {
                // Any error, including getJSONObject meeting a non-object schedule entry, discards
                // the whole input instead of keeping the parts read so far.
                empty()
            }
        }

        private fun JSONArray?.toSet(): HashSet<String> {
            val s = HashSet<String>()
            if (this != null) {
                for (i in 0 until length()) {
                    // Entries are normalised the way decide normalises query names; optString
                    // turns non-string entries into text.
                    s.add(optString(i).lowercase().trim().trimEnd('.'))
                }
            }
            // Blank entries collapse to "" and are dropped here, so they cannot match anything.
            s.remove("")
            return s
        }

        private fun JSONArray?.toList(): List<String> {
            val l = mutableListOf<String>()
            if (this != null) {
                for (i in 0 until length()) {
                    // Unlike toSet, this keeps trailing dots, and blank entries are skipped as
                    // they are read.
                    val v = optString(i).lowercase().trim()
                    if (v.isNotEmpty()) l.add(v)
                }
            }
            return l
        }

        private fun JSONArray?.toIntSet(): Set<Int> {
            val s = HashSet<Int>()
            // optInt yields 0 for entries that are not numbers, so such an entry adds day 0.
            if (this != null) for (i in 0 until length()) s.add(optInt(i))
            return s
        }

        // Suffix-aware domain membership: a host matches if it or any parent domain is in the set.
        fun inDomainSet(name: String, set: Set<String>): Boolean {
            // Strips one leading label per pass: "a.b.example.com" tries a.b.example.com,
            // b.example.com, example.com, then com, so a bare TLD in the set matches every name
            // under it.
            if (set.isEmpty()) return false
            var d = name
            while (true) {
                if (d in set) return true
                val dot = d.indexOf('.')
                if (dot < 0) return false
                d = d.substring(dot + 1)
            }
        }

        fun hasTld(name: String, tlds: Set<String>): Boolean {
            if (tlds.isEmpty()) return false
            // Takes the label after the last dot; a name without a dot is its own TLD, so "com" is
            // found when the set holds "com".
            val dot = name.lastIndexOf('.')
            val tld = if (dot >= 0) name.substring(dot + 1) else name
            return tld in tlds
        }

        fun hasKeyword(name: String, keywords: List<String>): Boolean {
            if (keywords.isEmpty()) return false
            val dot = name.lastIndexOf('.')
            // For "news.example.org" the base is "news.example", so keyword "news" matches but
            // "org" does not; a name with no dot, or only a leading one, is searched whole.
            val base = if (dot > 0) name.substring(0, dot) else name  // the part before the TLD
            for (k in keywords) if (base.contains(k)) return true
            return false
        }
    }
}
