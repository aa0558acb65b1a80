// Stand-ins for React Native's bridge types that the module uses: listeners, Promise, the module
// base class and @ReactMethod.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext
) : NativeModule {
  override fun invalidate() = Unit
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()

  fun onHostDestroy()
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
