// Stand-in for Expo's AppContext and Promise, which can't be had here: what a module sees of
// the app, and how an async call reports back to its caller.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  /** The ReactActivity in front: set on resume, cleared on pause. */
  @Volatile var currentActivity: Activity? = null

  /** Receives every event a module sends: (event name, body). */
  @Volatile var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
