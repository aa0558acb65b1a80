/*
 * Tests the persistent notification as the bridge drives it: the text, status and on/off setters,
 * destroying the host activity, and the action buttons with and without JavaScript running. A
 * button is pressed by sending the posted action's PendingIntent and idling the main looper, which
 * delivers the broadcast to WireGuardNotificationActionReceiver.
 */
package com.altelor.wireguard

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.obmevex.tv.JsSide
import com.obmevex.tv.MainActivity
import com.obmevex.tv.VALID_CONFIG
import com.obmevex.tv.postedNotification

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
  private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT)

  /**
   * single throws when no button or several have this title; idling is needed because the
   * broadcast is only dispatched while the main looper runs.
   */
  private fun press(js: JsSide, title: String) {
    postedNotification(js.reactContext).actions.single { it.title == title }.actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun settersChangeWhatIsPosted() {
    val js = JsSide.launch()
    // Only these two texts change; the title and every other text keep their defaults.
    val strings = JavaOnlyMap().apply {
      putString("connected", "VPN on")
      putString("disconnect", "Turn off")
    }
    js.call { js.module.setPersistentNotificationStrings(strings, it) }
    js.call { js.module.setPersistentNotificationStatus("connected", it) }
    val connected = postedNotification(js.reactContext)
    assertEquals("VPN on", text(connected))
    // Connected offers Disconnect, shown with its replaced text, then Close.
    assertEquals(listOf("Turn off", "Close"), connected.actions.map { it.title })
    val manager = js.reactContext.getSystemService(NotificationManager::class.java)
    assertNotNull(manager!!.getNotificationChannel(WireGuardNotificationContract.channelId))

    js.call { js.module.setPersistentNotificationEnabled(false, it) }
    // While disabled the status is still stored, but nothing is posted.
    js.call { js.module.setPersistentNotificationStatus("degraded", it) }
    assertNull(postedNotification(js.reactContext))
    val settings = js.reactContext.getSharedPreferences(WireGuardNotificationContract.settingsPrefsName, Context.MODE_PRIVATE)
    assertFalse(settings.getBoolean(WireGuardNotificationContract.settingsEnabledKey, true))

    js.call { js.module.setPersistentNotificationEnabled(true, it) }
    // Turning it back on posts the status set while disabled, with its default text.
    assertEquals("Connection unstable", text(postedNotification(js.reactContext)))
  }

  @Test
  fun hostDestroyCancelsOnlyWhenTheActivityFinishes() {
    val js = JsSide.launch()
    // Destroying an activity that is not finishing keeps the notification.
    js.activity.pause().stop().destroy()
    assertNotNull(postedNotification(js.reactContext))

    val closing = JsSide.launch()
    closing.activity.get().finish()
    // This activity is finishing, so its destroy cancels the notification, which the first
    // launch's context also sees.
    closing.activity.pause().stop().destroy()
    assertNull(postedNotification(js.reactContext))
  }

  @Test
  fun notificationButtonReachesJavaScript() {
    val js = JsSide.launch()
    press(js, "Connect")

    // While JavaScript is running, the press only becomes an event and nothing is saved for later.
    assertEquals(
      WireGuardNotificationContract.eventNotificationAction to mapOf("action" to "connect", "source" to "notification"),
      js.events.last()
    )
    assertNull(js.call { js.module.consumePendingNotificationAction(it) }.value)
  }

  @Test
  fun withoutJavaScriptConnectIsSavedAndDisconnectStopsTheTunnel() {
    val js = JsSide.launch()
    // A null prepare result means consent already exists, so startTunnel goes ahead without a
    // dialog.
    ShadowVpnService.setPrepareResult(null)
    js.call { js.module.startTunnel(VALID_CONFIG, it) }
    val app = js.activity.get().application
    (app as ReactApplication).reactHost.destroy()

    press(js, "Disconnect")
    // Disconnect stops the tunnel and removes the notification.
    assertEquals("disconnected", js.call { js.module.getStatus(it) }.value)
    assertNull(postedNotification(app))

    // Reposting as disconnected brings back the Connect button.
    js.call { js.module.setPersistentNotificationStatus("disconnected", it) }
    press(js, "Connect")
    // Connect launches the main activity and saves the action, which can be consumed exactly once.
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    assertEquals("connect", js.call { js.module.consumePendingNotificationAction(it) }.value)
    assertNull(js.call { js.module.consumePendingNotificationAction(it) }.value)
    // Neither press was recorded as an action event.
    assertEquals(emptyList<Any>(), js.events.filter { it.first == WireGuardNotificationContract.eventNotificationAction })
  }
}
