package com.obmevex.tv

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so the theme is in place before any view is inflated.
    setTheme(R.style.AppTheme)
    // Passes null instead of the saved state, so nothing from a previous activity instance is
    // restored when it is recreated.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag (fabricEnabled).
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and below, move the task to the background on BACK instead of finishing.
    when {
      Build.VERSION.SDK_INT <= Build.VERSION_CODES.R -> {
        // moveTaskToBack returns false when the task could not be moved; the default handling then
        // runs instead.
        if (!moveTaskToBack(false)) {
          super.invokeDefaultOnBackPressed()
        }
      }
      else -> super.invokeDefaultOnBackPressed()
    }
  }
}
