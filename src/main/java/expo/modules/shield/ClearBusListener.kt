/*
 * Detaches the current ShieldBus listener, so later emits reach no one.
 */
package expo.modules.shield

object ClearBusListener : () -> Unit {
    override fun invoke() {
        ShieldBus.listener = null
    }
}
