// Stand-in for React Native's ReactApplicationContext. Calls to a JavaScript module, such as
// RCTDeviceEventEmitter.emit, go to the listeners that the JavaScript side (the start's console,
// tests) adds to jsEventListeners, as (eventName, data).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null
  @Volatile internal var active = true
  internal var nativeModules: List<NativeModule> = emptyList()
  internal val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  internal val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  val jsEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.add(listener)
  }

  fun hasActiveCatalystInstance(): Boolean = active

  fun runOnUiQueueThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
    nativeModules.filterIsInstance(moduleClass).firstOrNull()

  /**
   * The called method's name is never looked at: a call to any method of any JavaScript interface
   * reaches the listeners as its first argument cast to String plus its second, and returns null.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
      jsEventListeners.forEach { it(args[0] as String, args.getOrNull(1)) }
      null
    })
}
