// Stand-in for Expo's application glue, which can't be had here. The host factory creates each
// module that an expo-module.config.json on the class path names, once even where a class
// loader lists the file twice.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

object ExpoReactHostFactory {
  /**
   * packageList is ignored here, unlike Expo's factory, which builds the host from those packages.
   */
  fun getDefaultReactHost(context: Context, packageList: List<Any>): ReactHost {
    val appContext = AppContext(context.applicationContext)
    val loader = ExpoReactHostFactory::class.java.classLoader!!
    val modules = loader.getResources("expo-module.config.json").toList().flatMap { url ->
      val names = JSONObject(url.readText()).optJSONObject("android")?.optJSONArray("modules")
      List(names?.length() ?: 0) { names!!.getString(it) }
    }.distinct().map { name ->
      (Class.forName(name, true, loader).getDeclaredConstructor().newInstance() as Module)
        .also { it.appContext = appContext }
    }
    return ReactHost(appContext, modules)
  }
}

object ApplicationLifecycleDispatcher {
  /**
   * Does nothing in this stub, unlike Expo, which passes the call to each package's lifecycle
   * listeners.
   */
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed() = delegate.onBackPressed()
}
