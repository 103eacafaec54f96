/*
 * Persists the protection state in one private SharedPreferences file. That state covers the
 * enabled flag, the config JSON, start and stop times with a stop reason, the foreground service
 * type, nudge throttle timestamps, blocked counters, and a queue of event records. Every accessor
 * re-fetches the preferences through the application context. Writes use apply, so they show in
 * memory at once and reach disk asynchronously. Events are stored as one JSON array string:
 * addEvent appends and trims it, and drainEvents reads and empties it under the same lock.
 */
package expo.modules.shield

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ShieldPrefs {
  private const val NAME = "shield_prefs"
  private const val MAX_EVENTS = 100

  /**
   * The application context gives the same file whatever Context is passed in.
   */
  fun prefs(ctx: Context): SharedPreferences =
    ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

  fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)
  fun setEnabled(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("enabled", v).apply()

  fun config(ctx: Context): String? = prefs(ctx).getString("config", null)
  fun setConfig(ctx: Context, json: String) = prefs(ctx).edit().putString("config", json).apply()

  /**
   * A value of 0 means no start has been recorded yet.
   */
  fun lastStartAt(ctx: Context): Long = prefs(ctx).getLong("lastStartAt", 0L)
  fun setLastStartAt(ctx: Context, v: Long) = prefs(ctx).edit().putLong("lastStartAt", v).apply()
  fun lastStopAt(ctx: Context): Long = prefs(ctx).getLong("lastStopAt", 0L)

  // Reason recorded for the most recent stop, or null once cleared.
  fun lastStopReason(ctx: Context): String? = prefs(ctx).getString("lastStopReason", null)
  /**
   * The timestamp and the reason go in one edit, so they change together.
   */
  fun setStopped(ctx: Context, reason: String) = prefs(ctx).edit()
    .putLong("lastStopAt", System.currentTimeMillis()).putString("lastStopReason", reason).apply()
  fun clearStopReason(ctx: Context) = prefs(ctx).edit().remove("lastStopReason").apply()

  // Foreground service type stored for later starts.
  fun fgsType(ctx: Context): String? = prefs(ctx).getString("fgsType", null)
  fun setFgsType(ctx: Context, v: String) = prefs(ctx).edit().putString("fgsType", v).apply()

  // Nudge throttle
  fun lastNudgeAt(ctx: Context): Long = prefs(ctx).getLong("lastNudgeAt", 0L)
  fun setLastNudgeAt(ctx: Context, v: Long) = prefs(ctx).edit().putLong("lastNudgeAt", v).apply()
  fun nudgeSuppressUntil(ctx: Context): Long = prefs(ctx).getLong("nudgeSuppressUntil", 0L)
  /**
   * Stores an absolute deadline. For example, ms = 600000 suppresses nudges for ten minutes from
   * now.
   */
  fun suppressNudges(ctx: Context, ms: Long) =
    prefs(ctx).edit().putLong("nudgeSuppressUntil", System.currentTimeMillis() + ms).apply()

  /**
   * SimpleDateFormat uses the default time zone, so the day changes at local midnight.
   */
  private fun today(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  fun blockedTotal(ctx: Context): Long = prefs(ctx).getLong("blockedTotal", 0L)
  /**
   * A stored date other than today yields 0, so the daily count resets lazily without any timer.
   */
  fun blockedToday(ctx: Context): Long {
    val p = prefs(ctx)
    return if (p.getString("blockedTodayDate", "") == today()) p.getLong("blockedToday", 0L) else 0L
  }
  /**
   * Example: stored date yesterday with 7 and n = 3 gives today 3, while the total grows by 3 and
   * the date becomes today.
   */
  fun addBlocked(ctx: Context, n: Long) {
    val p = prefs(ctx)
    val d = today()
    val cur = if (p.getString("blockedTodayDate", "") == d) p.getLong("blockedToday", 0L) else 0L
    p.edit()
      .putLong("blockedTotal", p.getLong("blockedTotal", 0L) + n)
      .putLong("blockedToday", cur + n)
      .putString("blockedTodayDate", d)
      .apply()
  }

  // FIFO queue capped at MAX_EVENTS; drainEvents returns and clears it.
  @Synchronized
  fun addEvent(ctx: Context, kind: String, extra: Map<String, Any?> = emptyMap()) {
    val p = prefs(ctx)
    // A corrupt stored value is replaced by an empty array, which discards the old events.
    val arr = try { JSONArray(p.getString("events", "[]")) } catch (_: Exception) { JSONArray() }
    val ev = JSONObject().apply {
      put("kind", kind)
      put("at", System.currentTimeMillis())
      // Null values become JSONObject.NULL, so their keys survive serialization.
      for ((k, v) in extra) put(k, v ?: JSONObject.NULL)
    }
    arr.put(ev)
    // Drops the oldest entries first. For example, a 101st event removes index 0.
    while (arr.length() > MAX_EVENTS) arr.remove(0)
    p.edit().putString("events", arr.toString()).apply()
  }

  /**
   * Both methods synchronize on the same object, so within the process no addEvent can land
   * between this read and the clear.
   */
  @Synchronized
  fun drainEvents(ctx: Context): List<Map<String, Any?>> {
    val p = prefs(ctx)
    val arr = try { JSONArray(p.getString("events", "[]")) } catch (_: Exception) { JSONArray() }
    val out = ArrayList<Map<String, Any?>>()
    for (i in 0 until arr.length()) {
      val o = arr.getJSONObject(i)
      val m = HashMap<String, Any?>()
      // JSON nulls map back to Kotlin null, so the map mirrors the extras addEvent stored.
      for (k in o.keys()) m[k] = if (o.isNull(k)) null else o.get(k)
      out.add(m)
    }
    p.edit().putString("events", "[]").apply()
    return out
  }
}
