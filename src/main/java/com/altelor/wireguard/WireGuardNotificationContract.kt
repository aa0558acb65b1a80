/*
 * Shared constants for the VPN notification channel, the intent actions its buttons send, the
 * short action and status names passed to JS, the event names WireGuardBridgeEvents emits, and the
 * preference file and key names used by the runtime helpers.
 */
package com.altelor.wireguard

object WireGuardNotificationContract {
  const val channelId = "vpn_status_controls"

  const val channelName = "VPN status"

  const val channelDescription = "Shows VPN state and quick actions"

  /**
   * Posting again with this fixed id replaces the existing notification rather than adding
   * another.
   */
  const val notificationId = 7001

  const val actionConnectIntent = "com.altelor.wireguard.ACTION_NOTIFICATION_CONNECT"
  const val actionDisconnectIntent = "com.altelor.wireguard.ACTION_NOTIFICATION_DISCONNECT"
  const val actionCloseIntent = "com.altelor.wireguard.ACTION_NOTIFICATION_CLOSE"

  const val actionConnect = "connect"
  const val actionDisconnect = "disconnect"
  const val actionClose = "close"
  const val actionStop = "stop"

  const val eventTunnelStatusChanged = "wireguardTunnelStatusChanged"
  const val eventNotificationAction = "wireguardNotificationAction"

  const val statusConnecting = "connecting"
  const val statusReconnecting = "reconnecting"
  const val statusConnected = "connected"
  const val statusDegraded = "degraded"
  const val statusDisconnected = "disconnected"

  /**
   * WireGuardNotificationActionRuntime stores the single pending action in this file under
   * pendingActionKey.
   */
  const val pendingPrefsName = "wireguard_notification_actions"
  const val pendingActionKey = "pending_action"

  const val settingsPrefsName = "wireguard_notification_settings"
  const val settingsEnabledKey = "enabled"
}
