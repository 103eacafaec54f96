/*
 * Hosts the React Native screen whose root component is registered as "main", built through Expo's
 * delegate wrapper around the default delegate with Fabric switched by the new-architecture entry
 * point. It also changes what back does on older Android versions.
 */
package com.belmetix.guardly

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it is in place when the activity's views are
    // created.
    setTheme(R.style.AppTheme)
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this, true,
      object : DefaultReactActivityDelegate(
        this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {})
  }

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and lower, back sends the whole task to the background instead of finishing
    // the activity. The default handling runs only if moveTaskToBack returns false.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
