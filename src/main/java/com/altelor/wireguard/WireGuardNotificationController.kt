/*
 * Keeps one notification under a fixed id in step with a status and a set of texts held in memory,
 * and reposts it whenever either changes or the on/off setting is written. Each setter stores its
 * input and then calls post, which reads the enabled flag from shared preferences (on by default)
 * and either cancels the notification or builds it fresh. The init block creates the
 * low-importance channel before anything can be posted, since from Android 8 a notification needs
 * its channel to exist. Status and texts live only in this instance, while the enabled flag
 * persists in preferences.
 */
package com.altelor.wireguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.facebook.react.bridge.ReadableMap

/**
 * Posts the one persistent VPN notification: its text follows the status, and its actions are
 * Connect or Disconnect, and Close, each a broadcast to [WireGuardNotificationActionReceiver].
 */
class WireGuardNotificationController(context: Context) {
  /**
   * Holds the application context, so the controller keeps no activity alive through the context
   * it was given.
   */
  private val appContext = context.applicationContext
  private val notificationManager =
    appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * Only the enabled flag is read and written here, and it outlives this instance because it is
   * stored.
   */
  private val settings = appContext.getSharedPreferences(
    WireGuardNotificationContract.settingsPrefsName,
    Context.MODE_PRIVATE
  )
  /**
   * Until updateStatus runs, post treats the tunnel as disconnected and offers Connect and Close.
   */
  private var status = WireGuardNotificationContract.statusDisconnected

  /**
   * Default texts by key: "title", each status, and each action. JavaScript may replace any of
   * them through [updateStrings].
   */
  private val strings = linkedMapOf(
    "title" to appContext.applicationInfo.loadLabel(appContext.packageManager).toString(),
    WireGuardNotificationContract.statusConnecting to "Connecting",
    WireGuardNotificationContract.statusReconnecting to "Reconnecting",
    WireGuardNotificationContract.statusConnected to "Connected",
    WireGuardNotificationContract.statusDegraded to "Connection unstable",
    WireGuardNotificationContract.statusDisconnected to "Disconnected",
    WireGuardNotificationContract.actionConnect to "Connect",
    WireGuardNotificationContract.actionDisconnect to "Disconnect",
    WireGuardNotificationContract.actionClose to "Close",
  )

  init {
    val channel = NotificationChannel(
      WireGuardNotificationContract.channelId,
      WireGuardNotificationContract.channelName,
      NotificationManager.IMPORTANCE_LOW
    ).apply { description = WireGuardNotificationContract.channelDescription }
    // Calling this again with the same id creates no second channel.
    notificationManager.createNotificationChannel(channel)
  }

  fun updateStatus(status: String) {
    this.status = status
    post()
  }

  /**
   * Only keys already among the defaults are copied, so unknown keys are ignored, and a key given
   * with a null value keeps its old text. Example: {connected: "VPN on", foo: "x"} changes only
   * the connected text.
   */
  fun updateStrings(strings: ReadableMap) {
    // Writing to a key the map already holds does not change its structure, so assigning while
    // iterating its keys is allowed.
    for (key in this.strings.keys) {
      if (strings.hasKey(key)) {
        strings.getString(key)?.let { this.strings[key] = it }
      }
    }
    post()
  }

  /**
   * apply updates the in-memory preferences at once, so the post below already sees the new value.
   */
  fun setEnabled(enabled: Boolean) {
    settings.edit().putBoolean(WireGuardNotificationContract.settingsEnabledKey, enabled).apply()
    post()
  }

  fun cancelNotification() {
    notificationManager.cancel(WireGuardNotificationContract.notificationId)
  }

  private fun post() {
    // With no stored flag the default is true, so the notification is shown.
    if (!settings.getBoolean(WireGuardNotificationContract.settingsEnabledKey, true)) {
      cancelNotification()
      return
    }

    // Every other status, including connecting, reconnecting and degraded, offers Disconnect.
    val toggleAction = if (status == WireGuardNotificationContract.statusDisconnected) {
      WireGuardNotificationContract.actionConnect
    } else {
      WireGuardNotificationContract.actionDisconnect
    }
    // Ongoing keeps the notification from being swiped away and only-alert-once keeps reposts
    // silent; a status with no text shows its raw string, so "paused" reads "paused".
    val builder = Notification.Builder(appContext, WireGuardNotificationContract.channelId)
      .setSmallIcon(appContext.applicationInfo.icon)
      .setContentTitle(strings["title"])
      .setContentText(strings[status] ?: status)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
    // Tapping the body opens the app's launch activity; without a launch intent the body has no
    // tap action.
    appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let {
      builder.setContentIntent(PendingIntent.getActivity(appContext, 0, it, PendingIntent.FLAG_IMMUTABLE))
    }
    // Always two buttons in this order: the toggle, then Close.
    for (action in listOf(toggleAction, WireGuardNotificationContract.actionClose)) {
      // The int-icon form of addAction is deprecated; icon 0 posts the button without an icon.
      @Suppress("DEPRECATION")
      builder.addAction(0, strings[action], actionIntent(action))
    }
    notificationManager.notify(WireGuardNotificationContract.notificationId, builder.build())
  }

  private fun actionIntent(action: String): PendingIntent {
    // Any action other than connect or disconnect maps to the Close intent.
    val intentAction = when (action) {
      WireGuardNotificationContract.actionConnect -> WireGuardNotificationContract.actionConnectIntent
      WireGuardNotificationContract.actionDisconnect -> WireGuardNotificationContract.actionDisconnectIntent
      else -> WireGuardNotificationContract.actionCloseIntent
    }
    // The explicit class target delivers the broadcast only to the app's own receiver.
    val intent = Intent(intentAction).setClass(appContext, WireGuardNotificationActionReceiver::class.java)
    // The action string's hash serves as request code; FLAG_UPDATE_CURRENT refreshes a matching
    // PendingIntent instead of making another, and IMMUTABLE keeps the sender from altering the
    // intent.
    return PendingIntent.getBroadcast(
      appContext,
      intentAction.hashCode(),
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
  }
}
