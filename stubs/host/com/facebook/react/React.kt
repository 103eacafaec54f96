// Stand-in for React Native's application and host classes, which can't be had here. The host
// holds the app's native modules and lets a caller, in the JavaScript's place, call their
// functions and receive their events.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(val appContext: AppContext, modules: List<Module>) {
  private val definitions = modules.map { it.definition() }

  init {
    definitions.forEach { it.onCreate?.invoke() }
  }

  /** Calls [module]'s Function or AsyncFunction [function]; its result or error settles [promise]. */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val body = definitions.firstOrNull { it.name == module }?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function", null)
    try {
      body(args, promise)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", "$module.$function failed: ${e.message ?: e}", e)
    }
  }

  fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
  }

  fun onHostPause(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode)
    definitions.forEach { it.onActivityResult?.invoke(activity, payload) }
  }

  fun destroy() {
    definitions.forEach { it.onDestroy?.invoke() }
  }
}

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  private val host: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  /** Loads the app: the host and its modules. */
  open fun onCreate() {
    host
  }

  open fun onResume() = host.onHostResume(activity)

  open fun onPause() = host.onHostPause(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    host.onActivityResult(activity, requestCode, resultCode, data)

  /** No JavaScript handles the back press here, so Android's default runs. */
  open fun onBackPressed() = activity.invokeDefaultOnBackPressed()
}

/** The autolinked packages; Expo's modules are found through expo-module.config.json instead. */
class PackageList(application: Application) {
  val packages: MutableList<Any> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** Loads no native libraries: there are none here. */
  fun loadReactNative(context: Context) {}
}
