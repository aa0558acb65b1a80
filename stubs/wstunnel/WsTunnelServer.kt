// Stand-in for a wstunnel server, the remote end of WsTunnelProxy, which can't be had here: a TLS
// WebSocket server on 127.0.0.1 that accepts only /<secret>/events, takes the target port rp from
// the JWT in Sec-WebSocket-Protocol and relays binary frames to and from UDP 127.0.0.1:rp. Its
// self-signed certificate becomes this run's default trust store, so clients built after it trust
// it.
package wstunnel

import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

class WsTunnelServer(port: Int, @Volatile var secret: String) : Closeable {
  private val server = MockWebServer()

  init {
    val certificate = HeldCertificate.Builder()
      .addSubjectAlternativeName("127.0.0.1")
      .addSubjectAlternativeName("localhost")
      .build()
    val trustStore = File.createTempFile("wstunnel", ".p12").apply { deleteOnExit() }
    KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setCertificateEntry("wstunnel", certificate.certificate)
      trustStore.outputStream().use { store(it, "wstunnel".toCharArray()) }
    }
    System.setProperty("javax.net.ssl.trustStore", trustStore.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "wstunnel")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.path != "/$secret/events") return MockResponse().setResponseCode(404)
        val jwt = request.getHeader("Sec-WebSocket-Protocol").orEmpty()
          .split(",").map { it.trim() }
          .firstOrNull { it.startsWith("authorization.bearer.") }
          ?.removePrefix("authorization.bearer.")
          ?: return MockResponse().setResponseCode(401)
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(jwt.split(".")[1])))
        return MockResponse().withWebSocketUpgrade(UdpRelay(claims.getInt("rp")))
      }
    }
    server.start(InetAddress.getByName("127.0.0.1"), port)
  }

  val port: Int
    get() = server.port

  override fun close() = server.shutdown()

  private class UdpRelay(private val targetPort: Int) : WebSocketListener() {
    private val udp = DatagramSocket().apply { connect(InetSocketAddress("127.0.0.1", targetPort)) }

    override fun onOpen(webSocket: WebSocket, response: Response) {
      Thread {
        val packet = DatagramPacket(ByteArray(65535), 65535)
        while (!udp.isClosed) {
          runCatching { udp.receive(packet) }.onSuccess {
            webSocket.send(packet.data.toByteString(0, packet.length))
          }
        }
      }.apply { isDaemon = true }.start()
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      udp.send(DatagramPacket(bytes.toByteArray(), bytes.size))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(code, null)
      udp.close()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = udp.close()
  }
}
