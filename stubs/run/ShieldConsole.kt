// The start: runs the app on this machine as a user would. Robolectric creates MainApplication
// and launches MainActivity, then each line read from standard input is a call that the
// JavaScript makes (e.g. `getStatus`, `stop user`, `getInstalledApps ["a.b"]`: one argument, a
// JSON array or the rest of the line as a string), `consent ok` / `consent cancel` for the VPN
// consent dialog, or `query NAME [A|AAAA|TXT]` for a DNS query that an app sends through the
// tunnel. It plays Android's part that Robolectric leaves out: a started service is created
// (once) and given each intent, and stopSelf destroys it.
package stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.belmetix.guardly.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import expo.modules.kotlin.Promise
import expo.modules.shield.Dns
import expo.modules.shield.Packets
import java.net.InetAddress
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ShieldConsole {
  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore().run(ShieldConsole::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val services = HashMap<String, ServiceController<Service>>()
  private var startId = 0
  /** The VPN consent dialog waiting for `consent ok|cancel`. */
  private var dialog: Intent? = null

  @Test
  fun run() {
    UpstreamStandIn.start()
    UpstreamStandIn.serveWifi()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (app as ReactApplication).reactHost
    host.appContext.eventListener = { name, body -> println("event $name ${JSONObject.wrap(body)}") }
    println("ready")
    System.`in`.bufferedReader().forEachLine { line ->
      val words = line.trim().split(Regex("\\s+"), limit = 2)
      try {
        command(host, activity, words[0], words.getOrElse(1) { "" })
      } catch (e: Exception) {
        println("${words[0]} failed: $e")
      }
      shadowOf(Looper.getMainLooper()).idle()
      printStartedActivities(activity)
      deliverStartedServices()
    }
    host.destroy()
    services.values.forEach { it.destroy() }
  }

  private fun command(host: ReactHost, activity: Activity, command: String, rest: String) {
    when {
      command.isEmpty() || command.startsWith("#") -> {}
      command == "consent" -> consent(activity, rest == "ok")
      command == "query" -> query(rest.split(" "))
      else -> {
        val args = when {
          rest.isEmpty() -> emptyList()
          rest.startsWith("[") -> listOf(JSONArray(rest).let { a -> List(a.length()) { a.get(it) } })
          else -> listOf(rest)
        }
        host.call("Shield", command, args, printing(command))
      }
    }
  }

  private fun printing(function: String) = object : Promise {
    override fun resolve(value: Any?) = println("$function -> ${JSONObject.wrap(value)}")

    override fun reject(code: String, message: String?, cause: Throwable?) =
      println("$function rejected $code: $message")
  }

  /** Says what the line opened, oldest first; only the activity started for a result is the consent dialog. */
  private fun printStartedActivities(activity: Activity) {
    for (started in generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().asReversed()) {
      if (started.requestCode >= 0) {
        dialog = started.intent
        println("the VPN consent dialog is open")
      } else {
        println("opens ${listOfNotNull(started.intent.action, started.intent.dataString).joinToString(" ")}")
      }
    }
  }

  private fun consent(activity: Activity, ok: Boolean) {
    val intent = dialog ?: return println("no consent dialog is open")
    dialog = null
    if (ok) ShadowVpnService.setPrepareResult(null)
    shadowOf(activity).receiveResult(intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
  }

  private fun query(words: List<String>) {
    val type = when (val t = words.getOrElse(1) { "A" }.uppercase()) {
      "A" -> Dns.TYPE_A
      "AAAA" -> Dns.TYPE_AAAA
      "TXT" -> 16
      else -> t.toInt()
    }
    val query = Dns.buildQuery(words[0], type)
    val reply = TunStandIn.query(query) ?: return println("query ${words[0]} -> no answer")
    val addresses = if (type != Dns.TYPE_A && type != Dns.TYPE_AAAA) "" else
      " addresses=" + Dns.extractAddresses(reply, type).map { InetAddress.getByAddress(it).hostAddress }
    val answers = Packets.u16(reply, 6)
    // Answers name the question by a 2-byte pointer; the TTL follows type and class.
    val ttl = if (answers == 0) "" else " ttl=${(Packets.u16(reply, query.size + 6).toLong() shl 16) + Packets.u16(reply, query.size + 8)}"
    val tc = if (Packets.u16(reply, 2) and 0x0200 != 0) " truncated" else ""
    println("query ${words[0]} -> rcode=${Dns.rcode(reply)}$ttl answers=$answers$addresses$tc")
  }

  @Suppress("UNCHECKED_CAST")
  private fun deliverStartedServices() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val name = intent.component!!.className
      val service = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      service.withIntent(intent).startCommand(0, ++startId)
      if (shadowOf(service.get()).isStoppedBySelf) {
        service.destroy()
        services.remove(name)
      }
    }
  }
}
