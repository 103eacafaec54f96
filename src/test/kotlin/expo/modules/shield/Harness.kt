package expo.modules.shield

import com.belmetix.guardly.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.kotlin.Promise
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import stubs.TunStandIn

/** One call's outcome, as the JavaScript would see it. */
internal class Result : Promise {
  /**
   * Set by resolve and by reject alike; while false, the call is still waiting, for instance on
   * the consent dialog.
   */
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
  }
}

internal val app get() = RuntimeEnvironment.getApplication()
internal val host get() = (app as ReactApplication).reactHost

internal fun call(function: String, vararg args: Any?) = Result().also { host.call("Shield", function, args.toList(), it) }

@Suppress("UNCHECKED_CAST")
internal fun Result.map() = value as Map<String, Any?>

internal fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * A null prepare result makes VpnService.prepare report that consent is already held.
 */
internal fun grantConsent() = ShadowVpnService.setPrepareResult(null)

/**
 * The !! fails the test when the tunnel gives no reply.
 */
internal fun query(name: String, type: Int = Dns.TYPE_A) = TunStandIn.query(Dns.buildQuery(name, type))!!

internal fun addresses(reply: ByteArray, type: Int = Dns.TYPE_A) =
  Dns.extractAddresses(reply, type).map { InetAddress.getByAddress(it).hostAddress }
