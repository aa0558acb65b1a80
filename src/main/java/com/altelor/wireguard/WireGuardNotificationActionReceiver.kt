package com.altelor.wireguard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the notification's action buttons. The action goes to JavaScript as an event; when no
 * JavaScript takes it, Connect is saved for the app to pick up and the app is launched, and
 * Disconnect and Close stop the tunnel here.
 */
class WireGuardNotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = when (intent.action) {
      WireGuardNotificationContract.actionConnectIntent -> WireGuardNotificationContract.actionConnect
      WireGuardNotificationContract.actionDisconnectIntent -> WireGuardNotificationContract.actionDisconnect
      WireGuardNotificationContract.actionCloseIntent -> WireGuardNotificationContract.actionClose
      else -> return
    }
    if (WireGuardBridgeEvents.emitNotificationAction(action, "notification")) return

    if (action == WireGuardNotificationContract.actionConnect) {
      WireGuardNotificationActionRuntime.savePendingAction(context, action)
      WireGuardNotificationActionRuntime.launchAppForPendingConnect(context)
    } else {
      WireGuardNotificationActionRuntime.stopTunnelAndHideNotification(context)
    }
  }
}
