// Stand-in for React Native's DeviceEventManagerModule: only the JavaScript module interface that
// native code emits events through.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
