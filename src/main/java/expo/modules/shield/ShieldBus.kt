/*
 * Holds one volatile listener, and emit forwards a status map to it while swallowing exceptions.
 */
package expo.modules.shield

object ShieldBus {
  @Volatile
  var listener: ((Map<String, Any?>) -> Unit)? = null
  fun emit(status: Map<String, Any?>) {
    try { listener?.invoke(status) } catch (_: Exception) {}
  }
}
