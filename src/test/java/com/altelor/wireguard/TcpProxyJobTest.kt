package com.altelor.wireguard

import com.obmevex.tv.JsSide
import com.obmevex.tv.VALID_CONFIG
import com.obmevex.tv.udpEcho
import com.obmevex.tv.waitFor

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

import wstunnel.WsTunnelServer

@RunWith(RobolectricTestRunner::class)
class TcpProxyJobTest {
  private lateinit var server: WsTunnelServer
  private val echo = udpEcho()
  private lateinit var js: JsSide

  @Before
  fun start() {
    server = WsTunnelServer(0, "s3cret")
    js = JsSide.launch()
  }

  @After
  fun stop() {
    js.call { js.module.stopTunnel(it) }
    echo.close()
    server.close()
  }

  private fun startProxy(secret: String) =
    js.call { js.module.startTcpProxy("127.0.0.1", server.port, echo.localPort, secret, it) }.value as Int

  /** Starts the tunnel and a proxy with a secret the server refuses; returns once it is degraded. */
  private fun startRefusedProxy(): Int {
    ShadowVpnService.setPrepareResult(null)
    js.call { js.module.startTunnel(VALID_CONFIG, it) }
    val port = startProxy("wrong")
    js.awaitEvent("status" to "degraded", "source" to "tcp_proxy_websocket_failure")
    return port
  }

  @Test
  fun datagramsGoThroughTheServerAndBack() {
    startProxy("s3cret")
    // A second start while running switches to the new server settings.
    val port = startProxy("s3cret")
    assertEquals(port, js.call { js.module.getTcpProxyPort(it) }.value)
    // The first proxy's receiver thread ends although the restart set running again.
    waitFor("old receiver still running", 2_000) {
      Thread.getAllStackTraces().keys.count { it.name == "ws-tunnel-udp-rx" } == 1
    }

    DatagramSocket().use { client ->
      client.soTimeout = 5_000
      for (payload in listOf(byteArrayOf(1, 2, 3), ByteArray(1200) { it.toByte() })) {
        client.send(DatagramPacket(payload, payload.size, InetSocketAddress("127.0.0.1", port)))
        val reply = DatagramPacket(ByteArray(2048), 2048)
        client.receive(reply)
        assertArrayEquals(payload, reply.data.copyOf(reply.length))
      }
    }

    js.call { js.module.stopTcpProxy(it) }
    assertEquals(0, js.call { js.module.getTcpProxyPort(it) }.value)
    // The port is free again once the proxy's receiver thread has left its blocked receive.
    waitFor("port $port still bound", 2_000) {
      runCatching { DatagramSocket(InetSocketAddress("127.0.0.1", port)).close() }.isSuccess
    }
  }

  @Test
  fun refusedUpgradeIsDegradedUntilTheServerAcceptsAgain() {
    startRefusedProxy()
    assertEquals("degraded", js.call { js.module.getStatus(it) }.value)

    server.secret = "wrong"
    // Reconnects are at least three seconds apart.
    Thread.sleep(3_000)
    js.call { js.module.refreshTcpProxy(it) }
    js.awaitEvent("status" to "connected", "source" to "tcp_proxy_websocket_open")
    assertEquals("connected", js.call { js.module.getStatus(it) }.value)
  }

  @Test
  fun healthMonitorReconnectsWhenTheQuickRetryIsRefusedToo() {
    val port = startRefusedProxy()
    // By now the immediate retry has been refused as well.
    Thread.sleep(1_000)
    server.secret = "wrong"
    // While WireGuard keeps sending, a missing socket is reopened at most every 15 s.
    DatagramSocket().use { client ->
      repeat(18) {
        client.send(DatagramPacket(byteArrayOf(1), 1, InetSocketAddress("127.0.0.1", port)))
        Thread.sleep(1_000)
      }
    }
    js.awaitEvent("status" to "connected", "source" to "tcp_proxy_websocket_open")
  }
}
