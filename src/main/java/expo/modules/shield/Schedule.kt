package expo.modules.shield

import java.util.HashSet

/**
 * A focus schedule: while active, the listed domains + TLDs + keywords are blocked.
 * days: day-of-week indexes 0..6. start/end: minutes-since-midnight. start==end => all-day.
 * start>end wraps midnight, crediting the late-night portion to the start day.
 */
internal class Schedule(
    val days: Set<Int>,
    val start: Int,
    val end: Int,
    val blocked: HashSet<String>,
    val keywords: List<String>,
    val tlds: HashSet<String>,
) {
    fun activeAt(minute: Int, dow: Int): Boolean {
        if (start == end) return dow in days
        return if (start < end) {
            dow in days && minute >= start && minute < end
        } else {
            // wraps midnight: late-night part on `days`, early part on the previous day
            val prev = (dow + 6) % 7
            (dow in days && minute >= start) || (prev in days && minute < end)
        }
    }
}
