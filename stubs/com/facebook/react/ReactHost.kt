// Stand-in for React Native's ReactHost: makes one ReactApplicationContext with the native modules
// of every package, keeps the current activity and passes lifecycle and activity results to the
// listeners that modules add. No JavaScript runs; destroy() stands for the JavaScript runtime
// going away.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start(activity: Activity) {
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { created ->
      currentReactContext = created
      created.nativeModules = packages.flatMap { it.createNativeModules(created) }
    }
    reactContext.currentActivity = activity
  }

  fun onHostResume(activity: Activity) {
    val reactContext = currentReactContext ?: return
    reactContext.currentActivity = activity
    reactContext.lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause(activity: Activity) {
    currentReactContext?.lifecycleEventListeners?.forEach { it.onHostPause() }
  }

  fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    reactContext.lifecycleEventListeners.forEach { it.onHostDestroy() }
    if (reactContext.currentActivity === activity) {
      reactContext.currentActivity = null
    }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.activityEventListeners?.forEach {
      it.onActivityResult(activity, requestCode, resultCode, data)
    }
  }

  fun destroy() {
    val reactContext = currentReactContext ?: return
    currentReactContext = null
    reactContext.active = false
    reactContext.nativeModules.forEach { it.invalidate() }
  }
}
