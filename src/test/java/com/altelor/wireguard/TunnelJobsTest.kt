/*
 * Tests starting and stopping the tunnel through the bridge: the consent and config checks, a
 * config sent in chunks, stopping while a proxy runs, how the proxy's health shapes the reported
 * status, and the VPN permission request. Each test launches its own activity first and stops the
 * tunnel afterwards.
 */
package com.altelor.wireguard

import android.app.Notification

import com.obmevex.tv.JsPromise
import com.obmevex.tv.JsSide
import com.obmevex.tv.VALID_CONFIG
import com.obmevex.tv.postedNotification

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest {
  private lateinit var js: JsSide

  private fun status() = js.call { js.module.getStatus(it) }.value

  @Before
  fun launch() {
    js = JsSide.launch()
  }

  @After
  fun stop() {
    js.call { js.module.stopTunnel(it) }
  }

  @Test
  fun startTunnelNeedsConsentAndAValidConfig() {
    // Before consent is set, the start is refused with a permission code.
    assertEquals("VPN_PERMISSION_REQUIRED", js.call { js.module.startTunnel(VALID_CONFIG, it) }.code)
    ShadowVpnService.setPrepareResult(null)
    // Blank text fails as an invalid config, while an interface without a key fails only at start.
    assertEquals("INVALID_CONFIG", js.call { js.module.startTunnel(" \n", it) }.code)
    assertEquals("START_TUNNEL_FAILED", js.call { js.module.startTunnel("[Interface]\nAddress = 10.0.0.2/32\n", it) }.code)
    // Failed starts leave the status unchanged and emit no events.
    assertEquals("disconnected", status())
    assertEquals(emptyList<Any>(), js.events)

    val started = js.call { js.module.startTunnel(VALID_CONFIG, it) }
    assertNull(started.code)
    // A successful start emits connected with source start_tunnel and updates the notification
    // text.
    assertEquals(mapOf("status" to "connected", "source" to "start_tunnel"), js.events.last().second)
    assertEquals("Connected", postedNotification(js.reactContext).extras.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals("connected", status())
  }

  @Test
  fun chunkedConfigStartsTheTunnel() {
    ShadowVpnService.setPrepareResult(null)
    js.call { js.module.resetConfigBuffer(it) }
    js.call { js.module.appendConfigChunk("stale", it) }
    // Reset after the stale chunk, so only the chunks below make up the config.
    js.call { js.module.resetConfigBuffer(it) }
    // Chunks of 40 characters, appended in order, rebuild the config.
    VALID_CONFIG.chunked(40).forEach { chunk -> js.call { js.module.appendConfigChunk(chunk, it) } }

    assertNull(js.call { js.module.startTunnelFromBuffer(it) }.code)
    assertEquals("connected", status())
    // The buffer is used up by the start.
    assertEquals("INVALID_CONFIG", js.call { js.module.startTunnelFromBuffer(it) }.code)
  }

  @Test
  fun stopTunnelTakesItDownAndStopsTheProxy() {
    ShadowVpnService.setPrepareResult(null)
    js.call { js.module.startTunnel(VALID_CONFIG, it) }
    // The proxy started here must be ended by stopTunnel, as the port of 0 below shows.
    js.call { js.module.startTcpProxy("127.0.0.1", 9, 51820, "secret", it) }

    assertNull(js.call { js.module.stopTunnel(it) }.code)
    assertTrue(mapOf("status" to "disconnected", "source" to "stop_tunnel") in js.events.map { it.second })
    assertEquals(0, js.call { js.module.getTcpProxyPort(it) }.value)
    assertEquals("disconnected", status())
  }

  @Test
  fun statusIsDegradedOnlyWhileTheTunnelIsUpAndTheProxyDegraded() {
    assertEquals("disconnected", status())
    // Nothing listens on port 9, so the proxy's WebSocket fails and it reports degraded.
    js.call { js.module.startTcpProxy("127.0.0.1", 9, 51820, "secret", it) }
    js.awaitEvent("status" to "degraded", "source" to "tcp_proxy_websocket_failure")
    // A degraded proxy without a tunnel still reports disconnected.
    assertEquals("disconnected", status())

    ShadowVpnService.setPrepareResult(null)
    js.call { js.module.startTunnel(VALID_CONFIG, it) }
    // Tunnel up with a degraded proxy gives degraded; removing the proxy gives connected.
    assertEquals("degraded", status())
    js.call { js.module.stopTcpProxy(it) }
    assertEquals("connected", status())
  }

  @Test
  fun requestVpnPermission() {
    // Calls the module directly instead of through call, which would wait for a promise that stays
    // open while the dialog is shown.
    val permission = { JsPromise().also { js.module.requestVpnPermission(it) } }

    val cancelled = permission()
    // A second request while the dialog is open is rejected at once.
    assertEquals("VPN_PERMISSION_IN_PROGRESS", permission().code)
    js.answerVpnDialog(allow = false)
    // Cancelling resolves false rather than rejecting.
    assertEquals(false, cancelled.value)

    val allowed = permission()
    js.answerVpnDialog(allow = true)
    assertEquals(true, allowed.value)

    // Consent now exists: true without a dialog.
    assertEquals(true, permission().value)

    js.activity.pause().stop().destroy()
    // Even with consent granted, no activity means a rejection, so this check comes before the
    // consent check.
    assertEquals("ACTIVITY_UNAVAILABLE", permission().code)
  }
}
