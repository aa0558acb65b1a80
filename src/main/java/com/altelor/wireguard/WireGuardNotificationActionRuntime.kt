/*
 * Keeps a pending notification action in private shared preferences for one later read, relaunches
 * the app's launch activity, and stops the tunnel without the React bridge. Saving overwrites any
 * earlier action, and consumePendingAction removes what it returns, so a second call gives null
 * until the next save. stopTunnelAndHideNotification drives a new GoBackend to DOWN for a tunnel
 * named "vpns-mobile", then cancels the notification even when that stop throws.
 */
package com.altelor.wireguard

import android.content.Context
import android.content.Intent
import android.util.Log

import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelActionHandler

/**
 * Runtime helpers for notification close/connect actions that do not depend on the
 * React Native bridge.
 */
object WireGuardNotificationActionRuntime {
  private const val tag = "WireGuardNotifRuntime"

  fun savePendingAction(context: Context, action: String) {
    val prefs = context.getSharedPreferences(WireGuardNotificationContract.pendingPrefsName, Context.MODE_PRIVATE)
    prefs.edit().putString(WireGuardNotificationContract.pendingActionKey, action).apply()
  }

  fun consumePendingAction(context: Context): String? {
    val prefs = context.getSharedPreferences(WireGuardNotificationContract.pendingPrefsName, Context.MODE_PRIVATE)
    val action = prefs.getString(WireGuardNotificationContract.pendingActionKey, null)
    if (action != null) {
      // apply() updates the in-memory preferences at once and writes to disk later, so a following
      // read in this process already sees null.
      prefs.edit().remove(WireGuardNotificationContract.pendingActionKey).apply()
    }
    return action
  }

  fun launchAppForPendingConnect(context: Context) {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (launch == null) {
      Log.w(tag, "launch intent unavailable")
      return
    }

    // NEW_TASK lets this start from a non-Activity context; CLEAR_TOP with SINGLE_TOP brings back
    // a running launch activity instead of stacking another.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(launch)
  }

  fun stopTunnelAndHideNotification(context: Context) {
    try {
      GoBackend(context.applicationContext, NoOpTunnelActionHandler())
        .setState(RuntimeTunnel("vpns-mobile"), Tunnel.State.DOWN, null)
    } catch (error: Exception) {
      Log.w(tag, "native stop failed: ${error.message}")
    } finally {
      // In finally so the notification is hidden whether the native stop succeeded or failed.
      WireGuardNotificationController(context.applicationContext).cancelNotification()
    }
  }

  /**
   * Minimal Tunnel passed to setState; state callbacks are ignored and IPv4 resolution is
   * preferred.
   */
  private class RuntimeTunnel(private val tunnelName: String) : Tunnel {
    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
      // no-op in runtime fallback path
    }

    override fun isIpv4ResolutionPreferred(): Boolean = true

    override fun isMetered(): Boolean = false
  }

  private class NoOpTunnelActionHandler : TunnelActionHandler {
    override fun runPreUp(commands: Collection<String>) {}

    override fun runPostUp(commands: Collection<String>) {}

    override fun runPreDown(commands: Collection<String>) {}

    override fun runPostDown(commands: Collection<String>) {}
  }
}
