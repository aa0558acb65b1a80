/*
 * Runs as a single Robolectric test that replays a script against the real bridge module and
 * prints what happens. Each script line is either a React method call, matched by name and fed
 * JSON arguments converted to bridge types, or a device action. After every line the main looper
 * is idled, and the console prints started activities, promises that have settled since, and the
 * notification whenever its description changes. Calls whose promise is still open go to pending
 * and are reported on a later line. A WebSocket tunnel server starts only when the wstunnel.port
 * property is set.
 */
package com.obmevex.tv

import android.app.Notification
import android.os.Looper

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import wstunnel.WsTunnelServer

/**
 * The start: launches the app and plays its JavaScript side from the calls file named by
 * -Dcalls, one line each, "method [json args]". Lines starting with "!" act on the device
 * instead: press a notification button, install an app, run a UDP echo, and so on (see README).
 */
@RunWith(RobolectricTestRunner::class)
class BridgeConsole {
  /**
   * Null unless wstunnel.port is given; the server-secret device line needs it.
   */
  private var server: WsTunnelServer? = null
  /**
   * Method name and promise of each call that had not settled when its await returned.
   */
  private val pending = mutableListOf<Pair<String, JsPromise>>()

  @Test
  fun run() {
    // Robolectric's log goes to the console beside the script's own output.
    ShadowLog.stream = System.out
    System.getProperty("wstunnel.port")?.let {
      server = WsTunnelServer(it.toInt(), System.getProperty("wstunnel.secret", "secret"))
      println("wstunnel stand-in on 127.0.0.1:$it")
    }
    val js = JsSide.launch()
    val app = js.activity.get().application
    println("app started: ${app.javaClass.name}, module ${js.module.getName()} registered")
    js.reactContext.jsEventListeners.add { name, data -> println("event $name ${toJson(data)}") }
    var shownNotification = ""
    // The calls property is required, since without it there is no file to read.
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      // A failing line prints its error and the script goes on; reflective calls wrap errors, so
      // the cause is printed when there is one.
      runCatching { if (line.startsWith("!")) device(line.drop(1).split(" "), js) else call(js, line) }
        .onFailure { println("error: ${it.cause ?: it}") }
      // Runs posted main-thread work, such as the broadcast from a press, before the checks below.
      shadowOf(Looper.getMainLooper()).idle()
      shadowOf(app).nextStartedActivity?.let { println("activity started: $it") }
      // Each settled promise is printed once and dropped; the rest wait for a later line.
      pending.removeAll { (name, promise) -> promise.settled.also { if (it) println("$name ${outcome(promise)}") } }
      val notification = postedNotification(app)?.let(::describe) ?: "none"
      // Printed only on change, and as "none" once the notification is gone.
      if (notification != shownNotification) println("notification: $notification")
      shownNotification = notification
    }
    server?.close()
  }

  private fun call(js: JsSide, line: String) {
    val name = line.substringBefore(' ')
    val args = JSONArray(line.substringAfter(' ', "[]"))
    val method = js.module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    val types = method.parameterTypes
    val promise = JsPromise()
    val values = types.mapIndexed { i, type ->
      if (type == Promise::class.java) promise else convert(args.opt(i), type)
    }
    method.invoke(js.module, *values.toTypedArray())
    // Methods without a trailing promise are reported as returned.
    if (types.lastOrNull() != Promise::class.java) return println("returned")
    // await runs the looper for up to ten seconds before the call counts as pending.
    if (promise.await().settled) println(outcome(promise)) else pending.add(name to promise).also { println("pending") }
  }

  private fun outcome(promise: JsPromise) =
    if (promise.code != null) "rejected ${promise.code}: ${promise.message}" else "resolved ${toJson(promise.value)}"

  private fun device(words: List<String>, js: JsSide) {
    val app = js.activity.get().application
    when (words[0]) {
      "vpn-dialog" -> js.answerVpnDialog(words[1] == "allow")
      "press" -> postedNotification(app)!!.actions.single { it.title == words[1] }.actionIntent.send()
      "js-gone" -> (app as ReactApplication).reactHost.destroy()
      "install" -> installApp(app.packageManager, words[1], words[2], words.drop(3))
      "echo" -> udpEcho(words[1].toInt())
      "udp" -> udp(js, words.drop(1).joinToString(" "))
      "server-secret" -> server!!.secret = words[1]
      "sleep" -> Thread.sleep(words[1].toLong())
      else -> println("unknown device line")
    }
  }

  private fun udp(js: JsSide, text: String) {
    val port = js.call { js.module.getTcpProxyPort(it) }.value as Int
    DatagramSocket().use { socket ->
      socket.soTimeout = 3_000
      val bytes = text.toByteArray()
      socket.send(DatagramPacket(bytes, bytes.size, InetSocketAddress("127.0.0.1", port)))
      // Sized for the largest UDP datagram, so no reply is cut short; no reply within three
      // seconds makes receive throw, and the line prints an error.
      val reply = DatagramPacket(ByteArray(65535), 65535)
      socket.receive(reply)
      println("udp reply from 127.0.0.1:$port: ${String(reply.data, 0, reply.length)}")
    }
  }

  private fun describe(notification: Notification): String {
    val extras = notification.extras
    val actions = notification.actions.orEmpty().joinToString(", ") { it.title }
    return "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} | [$actions]"
  }

  /**
   * JSON numbers are narrowed to the primitive the method declares, so 2.7 for an Int parameter
   * becomes 2; everything else becomes a bridge value.
   */
  private fun convert(value: Any?, type: Class<*>): Any? = when (type) {
    Int::class.javaPrimitiveType -> (value as Number).toInt()
    Double::class.javaPrimitiveType -> (value as Number).toDouble()
    else -> toBridge(value)
  }

  private fun toBridge(value: Any?): Any? = when (value) {
    is JSONArray -> JavaOnlyArray((0 until value.length()).map { toBridge(value.get(it)) }.toMutableList())
    is JSONObject -> JavaOnlyMap().apply { value.keys().forEach { put(it, toBridge(value.get(it))) } }
    // JSON null becomes a Kotlin null.
    JSONObject.NULL -> null
    else -> value
  }

  /**
   * Bridge arrays and maps are rebuilt recursively; other values go through JSONObject.wrap.
   */
  private fun toJson(value: Any?): Any? = when (value) {
    is JavaOnlyArray -> JSONArray(value.values.map(::toJson))
    is Map<*, *> -> JSONObject(value.mapValues { toJson(it.value) })
    else -> JSONObject.wrap(value)
  }
}
