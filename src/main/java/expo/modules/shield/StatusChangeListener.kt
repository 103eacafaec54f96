package expo.modules.shield

// Forwards status updates from ShieldBus to JS as "onStatusChange" events.
class StatusChangeListener(private val module: ShieldModule) : (Map<String, Any?>) -> Unit {
    override fun invoke(status: Map<String, Any?>) {
        // A failed sendEvent is swallowed, so it never propagates back into ShieldBus.emit.
        try { module.sendEvent("onStatusChange", status) } catch (_: Exception) {}
    }
}
