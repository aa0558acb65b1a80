/*
 * Bridges WireGuard's datagrams on a loopback UDP socket to binary frames on a single WebSocket
 * and back, so the tunnel can travel over WSS. start binds the socket, builds an OkHttp client
 * whose sockets and DNS lookups use a non-VPN network, opens the WebSocket, then starts two daemon
 * threads: a UDP receiver and a health monitor that runs every three seconds. Reconnects from
 * listener callbacks, the monitor and refreshConnection all go through requestWebSocketReconnect,
 * which is serialized by wsReconnectLock and throttled by lastReconnectAtMs. Callbacks compare
 * their socket with the webSocket field to ignore replaced sockets, and stop tears down under the
 * same lock before resetting all counters so start can run again.
 */
package com.altelor.wireguard

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.SocketFactory

import kotlin.text.Charsets

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Local UDP ↔ remote WebSocket tunnel (wstunnel).
 *
 * Data flow:
 *   WireGuard (loopback UDP) -> local UDP listener -> binary WS frame
 *   Remote peer -> binary WS frame -> local UDP send to WireGuard client endpoint
 */
class WsTunnelProxy(
    private val context: Context,
    private val healthListener: ((status: String, reason: String) -> Unit)? = null
) {

    companion object {
        private const val TAG = "WsTunnelProxy"
        private const val LOCAL_BIND_HOST = "127.0.0.1"
        /**
         * Large enough for any UDP payload, so receive never truncates a WireGuard datagram.
         */
        private const val UDP_BUFFER_SIZE = 65535
        /**
         * The JWT is appended to this prefix inside the subprotocol header, giving "v1,
         * authorization.bearer.<token>".
         */
        private const val JWT_HEADER_PREFIX = "authorization.bearer."
        /**
         * Default minimum gap between reconnects, used for ordinary failures, closes and explicit
         * refreshes.
         */
        private const val RECONNECT_MIN_INTERVAL_MS = 3_000L
        /**
         * Longer gap for DNS failures and for health rules that fire while WireGuard is sending.
         */
        private const val DNS_RECONNECT_MIN_INTERVAL_MS = 15_000L
        /**
         * An open socket counts as stalled once no inbound frame has arrived for 45 s while
         * outbound traffic is active.
         */
        private const val INBOUND_STALL_MS = 45_000L
        /**
         * WireGuard counts as active when its last datagram arrived no more than 8 s ago.
         */
        private const val OUTBOUND_ACTIVE_WINDOW_MS = 8_000L
        /**
         * Idle-time reconnects run only if the previous reconnect attempt was at least 2 min ago.
         */
        private const val IDLE_WS_MIN_RECONNECT_INTERVAL_MS = 120_000L
        /**
         * An open socket with no inbound frame for 10 min is replaced even without outbound
         * traffic.
         */
        private const val IDLE_WS_REFRESH_MS = 600_000L
        /**
         * A compile-time switch that disables all per-packet logging.
         */
        private const val VERBOSE_PACKET_LOGS = false
    }

    /**
     * Set by start and cleared by stop; getAndSet on both sides makes repeated start or stop calls
     * no-ops.
     */
    private val running = AtomicBoolean(false)

    private var udpSocket: DatagramSocket? = null
    private var udpReceiverThread: Thread? = null
    private var healthMonitorThread: Thread? = null

    private var wsClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    /**
     * Host and port are kept only for log messages.
     */
    private var wsServerHost: String = ""
    private var wsServerPort: Int = 0
    private var wsRequest: Request? = null
    /**
     * Guards replacement of webSocket and the teardown in stop, so the two never interleave.
     */
    private val wsReconnectLock = Any()
    /**
     * Set true before a deliberate cancel or close so onClosed does not schedule a reconnect;
     * openWebSocket resets it to false.
     */
    @Volatile private var closingByClient: Boolean = false
    /**
     * Time of the last reconnect attempt, whether or not it succeeded; zero lets the first request
     * pass every throttle.
     */
    @Volatile private var lastReconnectAtMs: Long = 0L
    /**
     * Zero means no frame or open has happened since start, which the health monitor reports as
     * -1.
     */
    @Volatile private var lastWsInboundAtMs: Long = 0L
    /**
     * Frames received on the current socket; reset to zero on each open.
     */
    @Volatile private var wsInboundPackets: Long = 0L

    /**
     * Source of the latest WireGuard datagram; inbound frames are sent here and dropped while it
     * is null.
     */
    @Volatile private var wgClientAddress: InetSocketAddress? = null
    @Volatile private var lastUdpOutboundAtMs: Long = 0L
    /**
     * Either "connected" or "degraded"; emitHealthStatus only notifies on a change.
     */
    @Volatile private var healthStatus: String = "connected"

    /**
     * Ephemeral loopback port chosen by the OS, or 0 when stopped.
     */
    private var localPort: Int = 0

    fun isRunning(): Boolean = running.get()
    fun getPort(): Int = localPort
    fun getCurrentHealthStatus(): String = healthStatus

    /**
     * Starts local UDP listener and opens the WebSocket tunnel to the remote endpoint.
     *
     * @param serverHost WebSocket server host
     * @param serverPort WebSocket server port
     * @param targetPort WireGuard UDP port on server side
     * @param secret wstunnel restricted secret path
     */
    fun start(
        serverHost: String,
        serverPort: Int,
        targetPort: Int,
        secret: String,
    ) {
        if (running.getAndSet(true)) {
            Log.w(TAG, "Proxy already running on port $localPort")
            return
        }

        try {
            healthStatus = "connected"
            val listen = DatagramSocket(InetSocketAddress(LOCAL_BIND_HOST, 0))
            localPort = listen.localPort
            udpSocket = listen
            Log.i(TAG, "Local UDP listening on $LOCAL_BIND_HOST:$localPort")

            val client = buildOkHttpClient()
            val wsUrl = "wss://$serverHost:$serverPort/$secret/events"
            val jwt = buildTunnelJwt(remoteHost = LOCAL_BIND_HOST, remotePort = targetPort)
            val request = Request.Builder()
                .url(wsUrl)
                .header("Sec-WebSocket-Protocol", "v1, $JWT_HEADER_PREFIX$jwt")
                .build()
            // These fields must be set before openWebSocket, which reads them; every reconnect
            // reuses the same request and token.
            wsClient = client
            wsRequest = request
            wsServerHost = serverHost
            wsServerPort = serverPort
            openWebSocket(ds = listen)

            udpReceiverThread = Thread({
                // One buffer is reused for every receive; copyOf below gives each frame its own
                // bytes.
                val buf = ByteArray(UDP_BUFFER_SIZE)
                // The closed-socket check ends this thread after stop even when a restart has
                // already set running again.
                while (running.get() && !listen.isClosed) {
                    try {
                        val packet = DatagramPacket(buf, buf.size)
                        listen.receive(packet)
                        val srcHost = packet.address?.hostAddress ?: packet.address.toString()
                        // Datagrams from this socket's own port on loopback are discarded so the
                        // proxy never relays its own output.
                        if (packet.port == localPort && packet.address.isLoopbackAddress) {
                            if (VERBOSE_PACKET_LOGS) {
                                Log.d(TAG, "Dropped loopback echo from local port")
                            }
                            continue
                        }
                        // Each datagram overwrites the return address, so replies follow WireGuard
                        // if its source port changes.
                        wgClientAddress = InetSocketAddress(packet.address, packet.port)
                        val payload = buf.copyOf(packet.length).toByteString()
                        // A 200-byte datagram is logged as a handshake with its first 16 bytes
                        // and bytes 52..55.
                        if (payload.size == 200) {
                            val prefix16 = payload.substring(0, 16).hex()
                            val typeAt52 = payload.substring(52, 56).hex()
                            Log.d(TAG, "UDP->WS HANDSHAKE src=$srcHost:${packet.port} len=${payload.size} first16=$prefix16 type@52=$typeAt52")
                        }
                        // Feeds isOutboundActive in the health monitor.
                        lastUdpOutboundAtMs = System.currentTimeMillis()
                        if (VERBOSE_PACKET_LOGS) {
                            Log.d(TAG, "UDP->WS len=${payload.size} from=$srcHost:${packet.port}")
                        }

                        // Read once so a concurrent reconnect that swaps the field cannot change
                        // the socket between send and logging.
                        val ws = webSocket
                        // False when there is no socket or OkHttp refuses the frame; the datagram
                        // is then dropped, not retried.
                        val sent = ws?.send(payload) == true
                        if (!sent) {
                            val wsIdleMs = System.currentTimeMillis() - lastWsInboundAtMs
                            Log.w(TAG, "UDP->WS send failed len=${payload.size} queue=${ws?.queueSize()} wsIdleMs=$wsIdleMs")
                        }
                    } catch (e: Exception) {
                        // After stop closes the socket, receive throws; the running check keeps
                        // that expected error out of the log.
                        if (running.get()) {
                            Log.w(TAG, "UDP receive error: ${e.message}")
                        }
                    }
                }
            }, "ws-tunnel-udp-rx").apply { isDaemon = true; start() }

            healthMonitorThread = Thread({
                while (running.get()) {
                    try {
                        // Sleeping first means the first check happens three seconds after start;
                        // stop's interrupt wakes it early.
                        Thread.sleep(3_000L)
                        val ws = webSocket
                        val now = System.currentTimeMillis()
                        val wsIdleMs = if (lastWsInboundAtMs == 0L) {
                            -1L
                        } else {
                            now - lastWsInboundAtMs
                        }
                        val queue = ws?.queueSize() ?: -1L
                        val wgClientLabel = wgClientAddress?.let { "${it.address.hostAddress}:${it.port}" } ?: "null"
                        val wsExists = ws != null
                        Log.d(
                            TAG,
                            "Health wsExists=$wsExists queue=$queue wsIdleMs=$wsIdleMs wsInboundPackets=$wsInboundPackets wgClient=$wgClientLabel localPort=$localPort",
                        )
                        // With no outbound traffic yet, MAX_VALUE makes isOutboundActive false.
                        val outboundIdleMs = if (lastUdpOutboundAtMs == 0L) {
                            Long.MAX_VALUE
                        } else {
                            now - lastUdpOutboundAtMs
                        }
                        val isOutboundActive = outboundIdleMs <= OUTBOUND_ACTIVE_WINDOW_MS
                        val canReconnectIdleWs =
                            now - lastReconnectAtMs >= IDLE_WS_MIN_RECONNECT_INTERVAL_MS
                        // The first matching rule wins. For example, an open socket silent for 50
                        // 000 ms while WireGuard sent 2 000 ms ago matches the stall rule and
                        // reconnects at most every 15 s. A wsIdleMs of -1 never reaches either
                        // threshold.
                        when {
                            ws == null && isOutboundActive -> {
                                emitHealthStatus("degraded", "health_no_ws")
                                Log.w(TAG, "Health no active WebSocket; requesting reconnect outboundIdleMs=$outboundIdleMs")
                                requestWebSocketReconnect(reason = "health_no_ws", minIntervalMs = DNS_RECONNECT_MIN_INTERVAL_MS)
                            }
                            // Without outbound traffic, a missing socket is retried only every 2
                            // min.
                            ws == null && canReconnectIdleWs -> {
                                emitHealthStatus("degraded", "health_no_ws_idle")
                                Log.w(TAG, "Health no WebSocket during idle; requesting reconnect wsIdleMs=$wsIdleMs outboundIdleMs=$outboundIdleMs")
                                requestWebSocketReconnect(reason = "health_no_ws_idle", minIntervalMs = IDLE_WS_MIN_RECONNECT_INTERVAL_MS)
                            }
                            ws != null && wsIdleMs >= INBOUND_STALL_MS && isOutboundActive -> {
                                emitHealthStatus("degraded", "health_inbound_stalled")
                                Log.w(TAG, "Health inbound stalled; requesting reconnect wsIdleMs=$wsIdleMs outboundIdleMs=$outboundIdleMs queue=$queue")
                                requestWebSocketReconnect(reason = "health_inbound_stalled", minIntervalMs = DNS_RECONNECT_MIN_INTERVAL_MS)
                            }
                            ws != null && wsIdleMs >= IDLE_WS_REFRESH_MS && canReconnectIdleWs -> {
                                emitHealthStatus("degraded", "health_idle_ws_refresh")
                                Log.w(TAG, "Health idle WebSocket refresh wsIdleMs=$wsIdleMs outboundIdleMs=$outboundIdleMs")
                                requestWebSocketReconnect(reason = "health_idle_ws_refresh", minIntervalMs = IDLE_WS_MIN_RECONNECT_INTERVAL_MS)
                            }
                        }
                    } catch (_: InterruptedException) {
                        break
                    } catch (e: Exception) {
                        if (running.get()) {
                            Log.w(TAG, "Health monitor error: ${e.message}")
                        }
                    }
                }
            }, "ws-tunnel-health").apply {
                isDaemon = true
                start()
            }

            Log.i(TAG, "Proxy started: localhost:$localPort -> wss://$serverHost:$serverPort")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start proxy: ${e.message}")
            running.set(false)
            udpSocket?.close()
            udpSocket = null
            throw e
        }
    }

    fun stop() {
        stop(reason = "external_call")
    }

    private fun stop(reason: String) {
        // Only the first call after a successful start continues.
        if (!running.getAndSet(false)) return
        Log.i(TAG, "Stopping proxy reason=$reason")
        closingByClient = true

        // Taken with the reconnect lock, so a reconnect in progress cannot open a socket after
        // this teardown; one that comes later finds no udpSocket.
        synchronized(wsReconnectLock) {
            // Code 1000 is a normal closure; closingByClient above keeps its onClosed from
            // reconnecting.
            webSocket?.close(1000, "Client shutting down")
            webSocket = null
            wsRequest = null
            wsClient = null
            wsServerHost = ""
            wsServerPort = 0

            // Closing the socket makes the receiver's blocking receive throw, and the isClosed
            // check then ends that thread.
            udpSocket?.close()
            udpSocket = null
        }

        udpReceiverThread?.interrupt()
        udpReceiverThread = null
        healthMonitorThread?.interrupt()
        healthMonitorThread = null

        // Counters are reset so a later start begins with fresh throttles and no remembered
        // WireGuard address.
        localPort = 0
        wgClientAddress = null
        lastWsInboundAtMs = 0L
        lastUdpOutboundAtMs = 0L
        lastReconnectAtMs = 0L
        wsInboundPackets = 0L
        healthStatus = "connected"
    }

    /**
     * Uses the default 3 s throttle, so repeated calls within that window are ignored.
     */
    fun refreshConnection() {
        if (!running.get()) return
        requestWebSocketReconnect(reason = "explicit_refresh")
    }

    /**
     * Only transitions reach the listener, which runs on whichever thread reported the change: the
     * health monitor or an OkHttp callback.
     */
    private fun emitHealthStatus(status: String, reason: String) {
        if (healthStatus == status) return
        healthStatus = status
        Log.i(TAG, "healthStatus=$status reason=$reason")
        healthListener?.invoke(status, reason)
    }

    /**
     * Sends one inbound frame as one datagram to the last WireGuard source; frames arriving before
     * WireGuard has sent anything are dropped.
     */
    private fun forwardWsPayload(ds: DatagramSocket, data: ByteArray) {
        val dst = wgClientAddress
        if (dst == null) {
            Log.w(TAG, "WS->UDP dropped: no wgClientAddress yet")
            return
        }
        try {
            val outPacket = DatagramPacket(data, data.size, dst)
            ds.send(outPacket)
            if (VERBOSE_PACKET_LOGS) {
                Log.d(TAG, "WS->UDP len=${data.size} to=$dst")
            }
        } catch (e: Exception) {
            if (running.get()) {
                Log.w(TAG, "UDP send error: ${e.message}")
            }
        }
    }

    /**
     * A read timeout of 0 disables it, so a quiet WebSocket is not closed by the client; the
     * health monitor decides when silence means a stall.
     */
    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .socketFactory(vpnBypassSocketFactory())
            .dns(physicalNetworkDns())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Resolves through the chosen non-VPN network and falls back to system DNS when that returns
     * null.
     */
    private fun physicalNetworkDns(): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val resolved = resolveHostViaPhysicalNetwork(hostname)
            return resolved ?: Dns.SYSTEM.lookup(hostname)
        }
    }

    /**
     * Every overload creates an unconnected socket and binds it to the physical network before any
     * local bind or connect, because Android's Network.bindSocket must precede connect for the
     * routing to apply.
     */
    private fun vpnBypassSocketFactory(): SocketFactory {
        val base = SocketFactory.getDefault()
        return object : SocketFactory() {
            override fun createSocket(): Socket {
                val socket = base.createSocket()
                bindToPhysicalNetwork(socket)
                return socket
            }

            override fun createSocket(host: String, port: Int): Socket {
                val socket = base.createSocket()
                bindToPhysicalNetwork(socket)
                socket.connect(InetSocketAddress(host, port))
                return socket
            }

            override fun createSocket(
                host: String,
                port: Int,
                localAddr: InetAddress,
                localPort: Int,
            ): Socket {
                val socket = base.createSocket()
                bindToPhysicalNetwork(socket)
                socket.bind(InetSocketAddress(localAddr, localPort))
                socket.connect(InetSocketAddress(host, port))
                return socket
            }

            override fun createSocket(host: InetAddress, port: Int): Socket {
                val socket = base.createSocket()
                bindToPhysicalNetwork(socket)
                socket.connect(InetSocketAddress(host, port))
                return socket
            }

            override fun createSocket(
                address: InetAddress,
                port: Int,
                localAddress: InetAddress,
                localPort: Int,
            ): Socket {
                val socket = base.createSocket()
                bindToPhysicalNetwork(socket)
                socket.bind(InetSocketAddress(localAddress, localPort))
                socket.connect(InetSocketAddress(address, port))
                return socket
            }
        }
    }

    /**
     * Builds an HS256 JWT: base64url header and payload joined by a dot, then an HMAC-SHA256 of
     * that string with a fixed key from this code. Each call makes a new UUID id, and the payload
     * asks for UDP with no timeout to remoteHost and remotePort.
     */
    private fun buildTunnelJwt(remoteHost: String, remotePort: Int): String {
        val id = UUID.randomUUID().toString()
        val payloadJson = """{"id":"$id","p":{"Udp":{"timeout":null}},"r":"$remoteHost","rp":$remotePort}"""
        val headerJson = """{"alg":"HS256","typ":"JWT"}"""
        val encodedHeader = base64UrlEncode(headerJson.toByteArray(Charsets.UTF_8))
        val encodedPayload = base64UrlEncode(payloadJson.toByteArray(Charsets.UTF_8))
        val unsignedToken = "$encodedHeader.$encodedPayload"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec("wstunnel".toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val signature = mac.doFinal(unsignedToken.toByteArray(Charsets.UTF_8))
        return "$unsignedToken.${base64UrlEncode(signature)}"
    }

    private fun base64UrlEncode(data: ByteArray): String {
        // JWT segments use URL-safe base64 with no padding or line breaks.
        return Base64.encodeToString(data, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * When no suitable network exists or binding throws, the socket stays unbound and follows the
     * default routing.
     */
    private fun bindToPhysicalNetwork(socket: Socket) {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val physicalNetwork = pickBestPhysicalNetwork(cm)
            if (physicalNetwork != null) {
                physicalNetwork.bindSocket(socket)
                if (VERBOSE_PACKET_LOGS) {
                    Log.d(TAG, "Socket bound to physical network: $physicalNetwork")
                }
            } else {
                Log.w(TAG, "No suitable physical network found for socket bind")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not bind socket to physical network: ${e.message}")
        }
    }

    /**
     * Returns null so the caller falls back to system DNS when there is no connectivity service,
     * no suitable network, or the lookup fails.
     */
    private fun resolveHostViaPhysicalNetwork(hostname: String): List<InetAddress>? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
            val physicalNetwork = pickBestPhysicalNetwork(cm) ?: return null
            val resolved = physicalNetwork.getAllByName(hostname).toList()
            if (VERBOSE_PACKET_LOGS) {
                Log.d(TAG, "Resolved host=$hostname via physical network: ${resolved.size} addresses")
            }
            resolved
        } catch (_: UnknownHostException) {
            null
        } catch (e: Exception) {
            Log.w(TAG, "Physical-network DNS resolve failed host=$hostname err=${e.message}")
            null
        }
    }

    /**
     * The active network wins if it is usable. Otherwise, when the active network is a VPN and the
     * list is an unvalidated cellular network then a validated Wi-Fi network, Wi-Fi is chosen;
     * with no validated network, the first usable one is.
     */
    private fun pickBestPhysicalNetwork(cm: ConnectivityManager): Network? {
        val active = cm.activeNetwork
        if (active != null && isUsablePhysicalNetwork(cm, active)) return active

        var preferred: Network? = null
        var fallback: Network? = null
        for (network in cm.allNetworks) {
            if (!isUsablePhysicalNetwork(cm, network)) continue
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (preferred == null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                preferred = network
            }
            if (fallback == null) {
                fallback = network
            }
        }
        return preferred ?: fallback
    }

    /**
     * Usable means the network is not a VPN transport and offers internet capability.
     */
    private fun isUsablePhysicalNetwork(cm: ConnectivityManager, net: Network): Boolean {
        val caps = cm.getNetworkCapabilities(net) ?: return false
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Needs wsClient and wsRequest from start. The new socket is assigned at once, and each
     * callback compares itself with the field so events from replaced sockets are ignored.
     */
    private fun openWebSocket(ds: DatagramSocket) {
        val client = wsClient ?: throw IllegalStateException("wsClient is not initialized")
        val request = wsRequest ?: throw IllegalStateException("wsRequest is not initialized")

        // Reset so an unexpected close of this new socket does reconnect.
        closingByClient = false
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket != this@WsTunnelProxy.webSocket) {
                    Log.w(TAG, "Ignoring onOpen from stale WebSocket instance")
                    return
                }
                emitHealthStatus("connected", "websocket_open")
                // Opening counts as inbound activity, so the stall timer starts at open rather
                // than at zero.
                lastWsInboundAtMs = System.currentTimeMillis()
                wsInboundPackets = 0L
                Log.i(
                    TAG,
                    "WebSocket connected to $wsServerHost:$wsServerPort code=${response.code} proto=${response.header("Sec-WebSocket-Protocol")} server=${response.header("Server")} cf-ray=${response.header("CF-RAY")}",
                )
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (webSocket != this@WsTunnelProxy.webSocket) return
                lastWsInboundAtMs = System.currentTimeMillis()
                wsInboundPackets += 1
                if (wsInboundPackets == 1L) {
                    Log.i(TAG, "Received first inbound WS packet for current session")
                }
                val data = bytes.toByteArray()
                if (VERBOSE_PACKET_LOGS) {
                    Log.d(TAG, "WS->UDP(binary) len=${data.size}")
                }
                forwardWsPayload(ds, data)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket != this@WsTunnelProxy.webSocket) return
                lastWsInboundAtMs = System.currentTimeMillis()
                wsInboundPackets += 1
                if (wsInboundPackets == 1L) {
                    Log.i(TAG, "Received first inbound WS packet for current session")
                }
                // Text frames are treated as base64; decodeBase64 returns null for invalid input,
                // and such frames are dropped.
                val decoded = text.decodeBase64()?.toByteArray()
                if (decoded != null) {
                    Log.w(TAG, "WS->UDP(text-base64) len=${decoded.size}")
                    forwardWsPayload(ds, decoded)
                } else {
                    Log.w(TAG, "WS text frame ignored len=${text.length}")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket != this@WsTunnelProxy.webSocket) return
                Log.w(TAG, "WebSocket closing: $code $reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket != this@WsTunnelProxy.webSocket) {
                    Log.w(TAG, "Ignoring onFailure from stale WebSocket: ${t.message ?: "unknown"}")
                    return
                }
                // The failed socket is dropped, so the health monitor's no-socket rules retry when
                // the reconnect below is throttled.
                synchronized(wsReconnectLock) {
                    if (webSocket == this@WsTunnelProxy.webSocket) this@WsTunnelProxy.webSocket = null
                }
                val reason = t.message ?: "unknown"
                val code = response?.code
                val proto = response?.header("Sec-WebSocket-Protocol")
                val cfRay = response?.header("CF-RAY")
                Log.e(
                    TAG,
                    "WebSocket failure: $reason; code=$code; proto=$proto cf-ray=$cfRay",
                )
                emitHealthStatus("degraded", "websocket_failure")
                if (running.get()) {
                    // A DNS failure waits 15 s before the next attempt instead of 3 s.
                    val minDelay = if (reason.contains("Unable to resolve host", ignoreCase = true)) {
                        DNS_RECONNECT_MIN_INTERVAL_MS
                    } else {
                        RECONNECT_MIN_INTERVAL_MS
                    }
                    requestWebSocketReconnect(reason = "websocket_failure", minIntervalMs = minDelay)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket != this@WsTunnelProxy.webSocket) return
                Log.i(TAG, "WebSocket closed: $code $reason")
                emitHealthStatus("degraded", "websocket_closed")
                // A close that this code asked for leaves closingByClient set, so it does not
                // reconnect.
                if (running.get() && !closingByClient) {
                    requestWebSocketReconnect(reason = "websocket_closed:$code", minIntervalMs = RECONNECT_MIN_INTERVAL_MS)
                }
            }
        })
    }

    /**
     * The throttle is checked inside the lock, and the timestamp is set before the socket opens,
     * so failed attempts also count. For example, with a 3 000 ms gap and a last attempt at 10
     * 000, a call at 12 000 returns and one at 13 000 proceeds.
     */
    private fun requestWebSocketReconnect(reason: String, minIntervalMs: Long = RECONNECT_MIN_INTERVAL_MS) {
        if (!running.get()) return
        synchronized(wsReconnectLock) {
            val now = System.currentTimeMillis()
            if (now - lastReconnectAtMs < minIntervalMs) return
            lastReconnectAtMs = now

            // Null after stop, so a request that arrives late opens nothing.
            val listen = udpSocket ?: return
            val current = webSocket
            Log.w(TAG, "Reconnecting WebSocket reason=$reason")
            // Cancelling the old socket makes its callbacks fire later; by then webSocket no
            // longer matches them, so they are ignored.
            closingByClient = true
            try {
                current?.cancel()
            } catch (e: Exception) {
                Log.w(TAG, "WebSocket cancel during reconnect failed: ${e.message}")
            } finally {
                webSocket = null
            }

            try {
                // If opening throws, webSocket stays null, and the health monitor's no-socket
                // rules retry later.
                openWebSocket(listen)
            } catch (e: Exception) {
                Log.e(TAG, "WebSocket reconnect failed: ${e.message}")
            }
        }
    }
}
