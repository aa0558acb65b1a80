/*
 * Holds a weak reference to the current React context and forwards tunnel status and notification
 * action events to JavaScript through the device event emitter. attach must run before any emit
 * can succeed, and detach clears the reference only when the same context is still attached. Each
 * public emit builds a two-field map payload, and emitEvent returns false when nothing was
 * delivered.
 */
package com.altelor.wireguard

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.lang.ref.WeakReference

/**
 * Foreground JS bridge emitter for React Native modules.
 *
 * Emits are skipped when no React context is attached or its catalyst instance is inactive.
 */
object WireGuardBridgeEvents {
  private const val tag = "WireGuardBridgeEvents"
  /**
   * Weak so a destroyed React context can be garbage collected; get() then returns null, which
   * emitEvent treats as unavailable.
   */
  private var reactContextRef: WeakReference<ReactApplicationContext>? = null

  fun attach(reactContext: ReactApplicationContext) {
    reactContextRef = WeakReference(reactContext)
  }

  fun detach(reactContext: ReactApplicationContext) {
    // The identity check stops a late detach from an old context from clearing a newer one
    // attached since.
    if (reactContextRef?.get() === reactContext) {
      reactContextRef = null
    }
  }

  fun emitTunnelStatus(status: String, source: String) {
    val payload = Arguments.createMap().apply {
      putString("status", status)
      putString("source", source)
    }
    emitEvent(WireGuardNotificationContract.eventTunnelStatusChanged, payload)
  }

  /**
   * Returns whether the event reached JS; emitTunnelStatus ignores that result.
   */
  fun emitNotificationAction(action: String, source: String): Boolean {
    val payload = Arguments.createMap().apply {
      putString("action", action)
      putString("source", source)
    }
    return emitEvent(WireGuardNotificationContract.eventNotificationAction, payload)
  }

  private fun emitEvent(eventName: String, payload: WritableMap): Boolean {
    val reactContext = reactContextRef?.get() ?: run {
      Log.w(tag, "skip emit: react context unavailable event=$eventName")
      return false
    }

    if (!reactContext.hasActiveCatalystInstance()) {
      Log.w(tag, "skip emit: catalyst inactive event=$eventName")
      return false
    }

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)

    return true
  }
}
