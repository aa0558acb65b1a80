/*
 * Registers the bridge with React Native: each call returns one new WireGuardBridgeModule bound to
 * the given context.
 */
package com.altelor.wireguard

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class WireGuardBridgePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(WireGuardBridgeModule(reactContext))
}
