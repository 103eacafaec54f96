/*
 * Checks that a status emitted on ShieldBus reaches the listener as onStatusChange, and that after
 * host.destroy a later emit sends nothing.
 */
package expo.modules.shield

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun busStatusReachesTheCallerUntilDestroyed() {
    val events = ArrayList<Pair<String, Map<String, Any?>?>>()
    host.appContext.eventListener = { name, body -> events += name to body }
    ShieldBus.emit(mapOf("running" to true))
    assertEquals(listOf("onStatusChange" to mapOf("running" to true)), events)
    host.destroy()
    ShieldBus.emit(mapOf("running" to false))
    assertEquals(1, events.size)
  }
}
