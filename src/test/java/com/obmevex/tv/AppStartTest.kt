/*
 * Tests app start-up and the back button. Start-up must register the bridge module under its
 * JavaScript name and post the disconnected notification with Connect and Close. The back test
 * sets Build.VERSION.SDK_INT through reflection, builds a new activity for each case and puts the
 * real value back at the end.
 */
package com.obmevex.tv

import android.app.Notification
import android.os.Build

import com.altelor.wireguard.WireGuardNotificationContract

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersModuleAndPostsDisconnectedNotification() {
    val js = JsSide.launch()
    val activity = js.activity.get()

    assertTrue(activity.application is MainApplication)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals("WireGuardBridge", js.module.getName())
    val notification = postedNotification(activity)
    assertEquals(WireGuardNotificationContract.channelId, notification.channelId)
    assertEquals("Disconnected", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals(listOf("Connect", "Close"), notification.actions.map { it.title })
  }

  @Test
  fun backMovesTaskToBackOnAndroid11AndBelowOnly() {
    val sdkUnderTest = Build.VERSION.SDK_INT
    fun pressBack(sdk: Int, taskRoot: Boolean): MainActivity {
      // Affects every later read of SDK_INT until it is restored at the end.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(activity).setIsTaskRoot(taskRoot)
      activity.onBackPressed()
      return activity
    }

    // On Android 11 as task root, back moves the task to the back instead of finishing.
    val android11 = pressBack(Build.VERSION_CODES.R, taskRoot = true)
    assertTrue(shadowOf(android11).isTaskMovedToBack)
    assertFalse(android11.isFinishing)

    // When the task can't be moved, the default handling finishes the activity.
    val notMovable = pressBack(Build.VERSION_CODES.R, taskRoot = false)
    assertFalse(shadowOf(notMovable).isTaskMovedToBack)
    assertTrue(notMovable.isFinishing)

    // From Android 12, back finishes the activity even when it is the task root.
    val android12 = pressBack(Build.VERSION_CODES.S, taskRoot = true)
    assertFalse(shadowOf(android12).isTaskMovedToBack)
    assertTrue(android12.isFinishing)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkUnderTest)
  }
}
