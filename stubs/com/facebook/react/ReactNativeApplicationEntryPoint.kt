// Stand-in for React Native's entry point: the real one loads the native JavaScript engine, which
// no JVM here can load, so there is nothing to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
