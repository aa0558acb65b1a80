/*
 * Gives the tests and the console a JavaScript side for the bridge and a few device tools. JsSide
 * launches MainActivity through Robolectric, takes the running React context and the bridge module
 * from it, and records every event the module emits. Its call hands a method a JsPromise and idles
 * the main looper until that promise settles. The other helpers poll for a condition, look up the
 * posted notification, install fake apps into the package manager and echo UDP datagrams.
 */
package com.obmevex.tv

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper

import com.altelor.wireguard.WireGuardBridgeModule
import com.altelor.wireguard.WireGuardNotificationContract
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

/** An AmneziaWG config that Config.parse accepts. */
const val VALID_CONFIG = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\nJc = 4\nH1 = 1\n\n" +
  "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nEndpoint = 127.0.0.1:51820\n"

/** The JavaScript side of the bridge, as the tests and the start's console play it. */
class JsSide(val activity: ActivityController<MainActivity>) {
  /**
   * Fails at once if the host has no current React context after setup.
   */
  val reactContext: ReactApplicationContext =
    (activity.get().application as ReactApplication).reactHost.currentReactContext!!
  val module: WireGuardBridgeModule = reactContext.getNativeModule(WireGuardBridgeModule::class.java)!!
  /**
   * Copy-on-write because events may be added from worker threads while a test reads the list.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  init {
    reactContext.jsEventListeners.add { name, data -> events.add(name to data) }
  }

  /**
   * Returns once settled or after ten seconds; a promise still open then has settled false and no
   * value or code.
   */
  fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also(method).await()

  /** The user answers the VPN consent dialog that the module opened; allowing grants consent. */
  fun answerVpnDialog(allow: Boolean) {
    // Consent is granted before the result arrives, so a later prepare check finds it.
    if (allow) ShadowVpnService.setPrepareResult(null)
    // The dialog intent the module started for a result; its result is delivered back to the
    // activity.
    val dialog = shadowOf(activity.get()).nextStartedActivityForResult.intent
    shadowOf(activity.get()).receiveResult(dialog, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
  }

  /** Waits, ten seconds at most, for an event with this payload. */
  fun awaitEvent(vararg payload: Pair<String, String>) =
    waitFor("no event ${mapOf(*payload)}") { events.any { it.second == mapOf(*payload) } }

  companion object {
    /**
     * setup takes the activity through create, start and resume.
     */
    fun launch() = JsSide(Robolectric.buildActivity(MainActivity::class.java).setup())
  }
}

class JsPromise : Promise {
  /**
   * Written last in each settle method, so a thread that reads true also sees the value or code
   * written before it.
   */
  @Volatile var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    this.message = message
    settled = true
  }

  /**
   * A rejection with a throwable keeps only its string form as the message.
   */
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.toString())

  /** Runs the main looper until the promise settles, ten seconds at most. */
  fun await(): JsPromise {
    val deadline = System.currentTimeMillis() + 10_000
    while (!settled && System.currentTimeMillis() < deadline) {
      // Each pass runs due main-thread work, then sleeps briefly so worker threads can progress.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return this
  }
}

/** Polls until done, failing with that message after millis. */
fun waitFor(failure: String, millis: Long = 10_000, done: () -> Boolean) {
  val deadline = System.currentTimeMillis() + millis
  while (!done()) {
    // Checked only after a false poll, so a condition that is already met returns even past the
    // deadline.
    check(System.currentTimeMillis() < deadline) { failure }
    Thread.sleep(20)
  }
}

/**
 * Null when nothing is posted under the bridge's notification id.
 */
fun postedNotification(context: Context) =
  shadowOf(context.getSystemService(NotificationManager::class.java))
    .getNotification(WireGuardNotificationContract.notificationId)

/** Installs an app with an icon; flags: system, launcher, leanback (its launcher categories). */
fun installApp(pm: PackageManager, packageName: String, label: String, flags: List<String>) {
  val appInfo = ApplicationInfo().apply {
    this.packageName = packageName
    nonLocalizedLabel = label
    // Only the system flag is set; other apps keep flags at zero.
    if ("system" in flags) this.flags = ApplicationInfo.FLAG_SYSTEM
  }
  shadowOf(pm).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = appInfo })
  // The red part comes from the label length: "Settings" has 8 letters, 8 * 40 = 320, and 320 %
  // 256 = 64.
  shadowOf(pm).setApplicationIcon(packageName, ColorDrawable(Color.rgb(label.length * 40 % 256, 96, 160)))
  val categories = mapOf("launcher" to Intent.CATEGORY_LAUNCHER, "leanback" to Intent.CATEGORY_LEANBACK_LAUNCHER)
  // One resolve entry for each requested category, each pointing at an activity named after the
  // package plus ".Main".
  for ((flag, category) in categories.filterKeys { it in flags }) {
    val resolveInfo = ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main"; applicationInfo = appInfo }
    }
    @Suppress("DEPRECATION")
    shadowOf(pm).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category), resolveInfo)
  }
}

/** A UDP echo on 127.0.0.1 (port 0: one the system picks) until the socket is closed. */
fun udpEcho(port: Int = 0): DatagramSocket {
  val socket = DatagramSocket(InetSocketAddress("127.0.0.1", port))
  Thread {
    val packet = DatagramPacket(ByteArray(65535), 65535)
    // The loop ends when receive throws, which happens once the socket is closed; the daemon
    // thread does not keep the JVM alive.
    while (runCatching { socket.receive(packet) }.isSuccess) {
      // Sends the received length back to the sender's address.
      socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
    }
  }.apply { isDaemon = true }.start()
  return socket
}
