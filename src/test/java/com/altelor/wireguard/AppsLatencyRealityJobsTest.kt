/*
 * Tests three bridge calls as JavaScript would make them: the installed-apps listing, the latency
 * probe and the Reality proxy calls. Each test drives the module through JsSide, hands it a
 * promise and checks what that promise settles with. Apps are put into Robolectric's package
 * manager with installApp, which also decides which of them count as launcher apps.
 */
package com.altelor.wireguard

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.obmevex.tv.JsSide
import com.obmevex.tv.installApp

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppsLatencyRealityJobsTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own launched activity and
   * module.
   */
  private val js = JsSide.launch()
  private val pm = js.reactContext.packageManager

  /**
   * Unwraps the resolved array into its maps; if the promise rejected or never settled, value is
   * null and the cast fails the test.
   */
  @Suppress("UNCHECKED_CAST")
  private fun installedApps() =
    (js.call { js.module.getInstalledApps(it) }.value as JavaOnlyArray).values as List<JavaOnlyMap>

  @Test
  fun installedAppsCarryLabelSystemFlagAndIcon() {
    // A leftover file in the icon cache, which the listing is expected to remove.
    val stale = File(js.reactContext.cacheDir, "app_icons/gone_app.png").apply { parentFile!!.mkdirs(); writeText("old") }
    // Only this package has a launcher entry, so the listing holds just it.
    installApp(pm, "com.android.settings", "Settings", listOf("system", "leanback"))

    val app = installedApps().single()
    assertEquals("com.android.settings", app["packageName"])
    assertEquals("Settings", app["label"])
    assertEquals(true, app["isSystem"])
    val icon = File(URI(app["iconUri"] as String))
    // Dots in the package name become underscores in the cached icon's file name.
    assertEquals(File(js.reactContext.cacheDir, "app_icons/com_android_settings.png"), icon)
    assertTrue(icon.length() > 0)
    assertFalse(stale.exists())
  }

  @Test
  fun launcherAppsAreSortedOncePerPackageElseAllAppsAreListed() {
    installApp(pm, "com.example.zeta", "zeta", emptyList())
    installApp(pm, "com.example.beta", "Beta", emptyList())
    // No launcher app but this one: every installed application, this one left out.
    val all = installedApps().map { it["label"] }
    // Labels are compared ignoring case, so "Beta" comes before "zeta".
    assertEquals(all.sortedBy { (it as String).lowercase() }, all)
    assertTrue(all.containsAll(listOf("Beta", "zeta")))
    assertFalse("Obmevex TV" in all)

    // Reinstalling beta with two launcher categories must still list it once.
    installApp(pm, "com.example.beta", "Beta", listOf("launcher", "leanback"))
    installApp(pm, "com.example.alpha", "alpha", listOf("launcher"))
    // Now only launcher apps are listed, sorted ignoring case: "alpha" before "Beta", and zeta,
    // with no launcher entry, drops out.
    assertEquals(listOf("alpha", "Beta"), installedApps().map { it["label"] })
  }

  @Test
  fun latenciesMapEachHostOnce() {
    // A bound socket with backlog 1 completes connections in the operating system without an
    // accept call, so connecting succeeds.
    ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { listening ->
      val hosts = JavaOnlyArray(mutableListOf("127.0.0.1", "127.0.0.1", "no-such-host.invalid"))
      val latencies = js.call { js.module.measureLatencies(hosts, listening.localPort, 1_000, it) }.value as Map<*, *>
      assertEquals(setOf("127.0.0.1", "no-such-host.invalid"), latencies.keys)
      assertTrue((latencies["127.0.0.1"] as Int) >= 0)
      assertEquals(-1, latencies["no-such-host.invalid"])
    }
    // The socket is closed at once, leaving a port where nothing listens, so connecting is refused
    // and yields -1.
    val refusingPort = ServerSocket(0).use { it.localPort }
    val refused = js.call { js.module.measureLatencies(JavaOnlyArray(mutableListOf("127.0.0.1")), refusingPort, 1_000, it) }
    assertEquals(mapOf("127.0.0.1" to -1), refused.value)
  }

  @Test
  fun realityIsUnsupportedInThisBuild() {
    // In this build start rejects with a code, while stop still resolves without error.
    assertEquals(false, js.call { js.module.isRealitySupported(it) }.value)
    val start = js.call { js.module.startRealityProxy("127.0.0.1", 443, 51820, "id", "key", "sid", "sni", it) }
    assertEquals("REALITY_PROXY_UNSUPPORTED", start.code)
    val stop = js.call { js.module.stopRealityProxy(it) }
    assertNull(stop.code)
    assertTrue(stop.settled)
  }
}
