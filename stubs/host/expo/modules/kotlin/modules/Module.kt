// Stand-in for Expo's module API, which can't be had here: a module describes its name, events,
// lifecycle and functions in a definition that the host calls through.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  // The one-argument forms are extensions, so that a lambda with no declared parameter takes the
  // builder's own form without one.
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args, promise -> promise.resolve(body(argument(name, args))) }
  }

  /** A body that takes a [Promise] settles it itself. */
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) {
    if (P0::class == Promise::class) functions[name] = { _, promise -> body(promise as P0) }
    else Function(name, body)
  }

  @PublishedApi internal inline fun <reified P0> argument(function: String, args: List<Any?>): P0 {
    val value = args.firstOrNull()
    require(value is P0) { "$function takes a ${P0::class.simpleName}, got ${value ?: "nothing"}" }
    return value
  }

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventListener?.invoke(name, body)
  }
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

class ModuleDefinitionData(
  val name: String,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)?,
  /** Each function by name: (arguments, promise that its result settles). */
  val functions: Map<String, (List<Any?>, Promise) -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run {
    ModuleDefinitionData(name, onCreate, onDestroy, onActivityResult, functions)
  }

class ModuleDefinitionBuilder {
  internal var name = ""
  internal var onCreate: (() -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null
  internal var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  @PublishedApi internal val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) { this.name = name }

  /** Any event may be sent; the names are not checked. */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)
}
