/*
 * Exposes a React Native native module that drives a WireGuard-style tunnel through GoBackend and
 * adds local TCP proxies, installed-app listing, latency probes and a persistent notification. A
 * config arrives either whole or in chunks through configBuffer, and startTunnelInternal checks
 * VPN permission, parses it and brings a single lazily created AppTunnel up. Every status change
 * goes through emitTunnelStatus, which updates the notification and sends a JS event; the
 * backend's state callback and the TCP proxy's health callback both feed into it. VPN permission
 * is a two-step flow: requestVpnPermission keeps the promise and onActivityResult settles it. Slow
 * work such as app listing and latency probes runs on plain background threads.
 */
package com.altelor.wireguard

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.VpnService
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelActionHandler
import org.amnezia.awg.config.Config

/**
 * Registered with JS as "WireGuardBridge"; it listens to activity results and host lifecycle, and
 * it attaches the shared event emitter for as long as the module lives.
 */
class WireGuardBridgeModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener, LifecycleEventListener {

    override fun getName(): String = "WireGuardBridge"

    private val tag = "WireGuardBridge"
    /**
     * The no-op action handler means any pre/post up/down commands in a parsed config are never
     * run.
     */
    private val backend = GoBackend(reactContext, NoOpTunnelActionHandler())
    /**
     * Shared by resetConfigBuffer, appendConfigChunk and startTunnelFromBuffer; it holds text only
     * between a reset and the next buffered start.
     */
    private val configBuffer = StringBuilder()
    /**
     * Created on the first start and then reused; it stays set after stopTunnel, so getStatus asks
     * the backend for the real state instead of relying on null.
     */
    private var tunnel: AppTunnel? = null
    private var wsTunnelProxy: WsTunnelProxy? = null
    private var realityProxy: RealityProxy? = null
    private var tcpProxyConfig: TcpProxyConfig? = null
    /**
     * Non-null while a system VPN consent dialog is open; it is cleared when the result arrives or
     * when launching the dialog fails.
     */
    private var vpnPermissionPromise: Promise? = null
    private val notificationController = WireGuardNotificationController(reactContext)

    private companion object {
        // Lets onActivityResult pick out its own result from other activity results.
        const val VPN_PERMISSION_REQUEST_CODE = 7151
        const val APP_ICON_PX = 96

        // A BitmapDrawable's bitmap is copied so that recycling the result later cannot affect the
        // drawable's own bitmap. Any other drawable is drawn onto a fresh ARGB_8888 canvas; a
        // drawable without intrinsic size (for example a ColorDrawable, which reports -1) gets a
        // 96x96 canvas.
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            if (drawable is BitmapDrawable) {
                val existingBitmap = drawable.bitmap
                if (existingBitmap != null && !existingBitmap.isRecycled) {
                    // Bitmap.config can be null for some bitmaps, so ARGB_8888 serves as the
                    // fallback format for the copy.
                    return existingBitmap.copy(existingBitmap.config ?: Bitmap.Config.ARGB_8888, false)
                }
            }
            val intrinsicWidth = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else APP_ICON_PX
            val intrinsicHeight = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else APP_ICON_PX
            val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }

    /**
     * Sets the notification to "disconnected" at startup so it reflects a known state before any
     * tunnel exists.
     */
    init {
        reactContext.addActivityEventListener(this)
        reactContext.addLifecycleEventListener(this)
        WireGuardBridgeEvents.attach(reactContext)
        notificationController.updateStatus("disconnected")
    }

    override fun onHostResume() = Unit
    override fun onHostPause() = Unit
    override fun onNewIntent(intent: Intent) = Unit

    override fun invalidate() {
        WireGuardBridgeEvents.detach(reactContext)
        super.invalidate()
    }

    /**
     * Exhaustive over the two backend states, so every backend state maps to a JS status string.
     */
    private fun normalizeTunnelState(state: Tunnel.State): String = when (state) {
        Tunnel.State.UP -> "connected"
        Tunnel.State.DOWN -> "disconnected"
    }

    /**
     * Single path for status changes: the notification and the JS event always receive the same
     * value.
     */
    private fun emitTunnelStatus(status: String, source: String) {
        Log.i(tag, "emitTunnelStatus status=$status source=$source")
        notificationController.updateStatus(status)
        WireGuardBridgeEvents.emitTunnelStatus(status, source)
    }

    /**
     * Only two proxy statuses get through: "degraded" is always forwarded, and "connected" is
     * forwarded only while the tunnel is UP. For example, a proxy that recovers while the tunnel
     * is down emits nothing, and any other status string is dropped.
     */
    private fun emitProxyHealthStatus(status: String, source: String) {
        if (status == "degraded") {
            emitTunnelStatus("degraded", source)
            return
        }

        if (status == "connected") {
            val activeTunnel = tunnel
            if (activeTunnel != null && backend.getState(activeTunnel) == Tunnel.State.UP) {
                emitTunnelStatus("connected", source)
            }
        }
    }

    @ReactMethod
    fun startTunnel(configText: String, promise: Promise) {
        startTunnelInternal(configText, promise)
    }

    /**
     * Chunked start protocol: resetConfigBuffer, then appendConfigChunk any number of times, then
     * startTunnelFromBuffer.
     */
    @ReactMethod
    fun resetConfigBuffer(promise: Promise) {
        configBuffer.setLength(0)
        promise.resolve(null)
    }

    @ReactMethod
    fun appendConfigChunk(chunk: String, promise: Promise) {
        configBuffer.append(chunk)
        promise.resolve(null)
    }

    @ReactMethod
    fun startTunnelFromBuffer(promise: Promise) {
        // The buffer is cleared before starting, so it is empty afterwards even when the start
        // fails.
        val configText = configBuffer.toString()
        configBuffer.setLength(0)
        startTunnelInternal(configText, promise)
    }

    /**
     * Checks run in a fixed order: VPN permission (prepare returns an intent when consent is
     * missing), then a blank config, then parsing, then setState UP. Any exception thrown along
     * the way rejects with START_TUNNEL_FAILED.
     */
    private fun startTunnelInternal(configText: String, promise: Promise) {
        try {
            val prepareIntent = VpnService.prepare(reactContext)
            if (prepareIntent != null) {
                promise.reject("VPN_PERMISSION_REQUIRED", "VPN permission is required before starting tunnel")
                return
            }

            if (configText.isBlank()) {
                promise.reject("INVALID_CONFIG", "WireGuard config is empty")
                return
            }

            // These multiline regexes read the first matching line only, for logging. "Endpoint =
            // host:51820" yields "host:51820", and a missing key yields "unknown".
            val endpoint = Regex("""(?m)^Endpoint\s*=\s*([^\r\n]+)\s*$""")
                .find(configText)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?: "unknown"
            val address = Regex("""(?m)^Address\s*=\s*([^\r\n]+)\s*$""")
                .find(configText)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?: "unknown"
            val allowedIPs = Regex("""(?m)^AllowedIPs\s*=\s*([^\r\n]+)\s*$""")
                .find(configText)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?: "unknown"
            // Logs only whether the key is present, not its value.
            val excludedApplications = Regex("""(?m)^ExcludedApplications\s*=""")
                .containsMatchIn(configText)
            Log.i(
                tag,
                "startTunnelInternal endpoint=$endpoint address=$address allowedIps=$allowedIPs excludedApps=$excludedApplications configLen=${configText.length}"
            )

            // Parse errors throw here and are reported as START_TUNNEL_FAILED, before any tunnel
            // state changes.
            val config = Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
            val activeTunnel = tunnel ?: AppTunnel("vpns-mobile").also { tunnel = it }
            backend.setState(activeTunnel, Tunnel.State.UP, config)
            // Emitted once setState returns; AppTunnel.onStateChange can also report the same
            // change with source "native_callback".
            emitTunnelStatus("connected", "start_tunnel")
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("START_TUNNEL_FAILED", e)
        }
    }

    /**
     * Resolves true right away when consent already exists, and otherwise opens the system consent
     * dialog. Only one request may be pending at a time.
     */
    @ReactMethod
    fun requestVpnPermission(promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("ACTIVITY_UNAVAILABLE", "Current activity is unavailable")
            return
        }

        if (vpnPermissionPromise != null) {
            promise.reject("VPN_PERMISSION_IN_PROGRESS", "VPN permission request already in progress")
            return
        }

        val prepareIntent = VpnService.prepare(activity)
        if (prepareIntent == null) {
            promise.resolve(true)
            return
        }

        // Stored before the launch so that onActivityResult can find it; a failed launch clears it
        // again so later requests are not blocked.
        vpnPermissionPromise = promise
        try {
            activity.startActivityForResult(prepareIntent, VPN_PERMISSION_REQUEST_CODE)
        } catch (e: Exception) {
            vpnPermissionPromise = null
            promise.reject("VPN_PERMISSION_REQUEST_FAILED", e)
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results for other request codes belong to other components and are left alone.
        if (requestCode != VPN_PERMISSION_REQUEST_CODE) {
            return
        }

        val promise = vpnPermissionPromise ?: return
        vpnPermissionPromise = null
        // Resolves false on cancel or denial rather than rejecting.
        promise.resolve(resultCode == Activity.RESULT_OK)
    }

    /**
     * Runs on a background thread. It gathers apps with TV-launcher or launcher activities, falls
     * back to every installed app if none are found, skips this app and duplicates, sorts the
     * list, writes each icon as a PNG into the cache and resolves an array of package, label,
     * system flag and icon URI.
     */
    @ReactMethod
    fun getInstalledApps(promise: Promise) {
        val ctx = reactContext
        Thread {
            try {
                val pm = ctx.packageManager
                val ownPackageName = ctx.packageName
                val seen = HashSet<String>()
                val resolved = mutableListOf<Pair<ApplicationInfo, String>>()

                fun collect(appInfo: ApplicationInfo) {
                    val packageName = appInfo.packageName
                    if (packageName == ownPackageName) return
                    // HashSet.add returns false for a package already seen, so an app with both
                    // launcher kinds is listed once, under the first entry found.
                    if (!seen.add(packageName)) return
                    resolved.add(Pair(appInfo, appInfo.loadLabel(pm).toString()))
                }

                val launcherCategories = listOf(
                    Intent.CATEGORY_LEANBACK_LAUNCHER,
                    Intent.CATEGORY_LAUNCHER
                )

                for (category in launcherCategories) {
                    val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(category) }
                    @Suppress("DEPRECATION")
                    val activities = pm.queryIntentActivities(
                        intent,
                        PackageManager.MATCH_ALL
                    )
                    for (info in activities) {
                        val appInfo = info.activityInfo?.applicationInfo ?: continue
                        collect(appInfo)
                    }
                }

                // Fall back to all installed applications when no launcher activities were found
                if (resolved.isEmpty()) {
                    @Suppress("DEPRECATION")
                    val installed = pm.getInstalledApplications(0)
                    for (appInfo in installed) {
                        collect(appInfo)
                    }
                }

                // Lowercasing makes the sort ignore case, so "alpha" sorts before "Beta".
                resolved.sortBy { (_, label) -> label.lowercase() }

                Log.i(tag, "getInstalledApps resolved=${resolved.size}")

                // Old icons are deleted on each call so files for removed apps do not pile up;
                // delete failures are ignored.
                val iconsDir = File(ctx.cacheDir, "app_icons").apply {
                    if (exists()) {
                        listFiles()?.forEach { runCatching { it.delete() } }
                    }
                }
                iconsDir.mkdirs()

                val arr = Arguments.createArray()
                for ((appInfo, label) in resolved) {
                    val map = Arguments.createMap()
                    map.putString("packageName", appInfo.packageName)
                    map.putString("label", label)
                    map.putBoolean("isSystem", appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)

                    // A failure in any icon step leaves that entry without iconUri but still lists
                    // the app.
                    runCatching {
                        val drawable = pm.getApplicationIcon(appInfo.packageName)
                        val bitmap = drawableToBitmap(drawable)
                        // Dots become underscores in the file name: "com.example.app" becomes
                        // "com_example_app.png".
                        val iconFile = File(iconsDir, "${appInfo.packageName.replace('.', '_')}.png")
                        iconFile.outputStream().use { out ->
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        }
                        // Safe to recycle because drawableToBitmap returns a copy or a freshly
                        // drawn bitmap, never the drawable's own.
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                        map.putString("iconUri", "file://${iconFile.absolutePath}")
                    }

                    arr.pushMap(map)
                }

                // The promise is settled from the React UI queue thread, not the worker thread.
                ctx.runOnUiQueueThread { promise.resolve(arr) }
            } catch (e: Exception) {
                ctx.runOnUiQueueThread { promise.reject("GET_APPS_FAILED", e) }
            }
        }.start()
    }

    /**
     * Creates one WsTunnelProxy on first use and reuses it. Its health callback is routed through
     * emitProxyHealthStatus with a "tcp_proxy_" prefix on the source. A running proxy is stopped
     * and restarted with the new arguments, and the promise resolves with proxy.getPort().
     */
    @ReactMethod
    fun startTcpProxy(
        serverHost: String,
        serverPort: Int,
        targetPort: Int,
        secret: String,
        promise: Promise
    ) {
        try {
            val proxy = wsTunnelProxy ?: WsTunnelProxy(reactContext) { status, source ->
                emitProxyHealthStatus(status, "tcp_proxy_$source")
            }.also {
                wsTunnelProxy = it
            }
            val config = TcpProxyConfig(serverHost, serverPort, targetPort, secret)
            if (proxy.isRunning()) {
                proxy.stop()
            }
            proxy.start(serverHost, serverPort, targetPort, secret)
            tcpProxyConfig = config
            promise.resolve(proxy.getPort())
        } catch (e: Exception) {
            promise.reject("TCP_PROXY_FAILED", e)
        }
    }

    @ReactMethod
    fun stopTcpProxy(promise: Promise) {
        try {
            wsTunnelProxy?.stop()
            tcpProxyConfig = null
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("TCP_PROXY_STOP_FAILED", e)
        }
    }

    /**
     * Resolves 0 when there is no running proxy, so callers can treat 0 as "not running".
     */
    @ReactMethod
    fun getTcpProxyPort(promise: Promise) {
        val proxy = wsTunnelProxy
        if (proxy != null && proxy.isRunning()) {
            promise.resolve(proxy.getPort())
            return
        }

        promise.resolve(0)
    }

    /**
     * Refreshes only a running proxy, and resolves in either case.
     */
    @ReactMethod
    fun refreshTcpProxy(promise: Promise) {
        try {
            val proxy = wsTunnelProxy
            if (proxy != null && proxy.isRunning()) {
                proxy.refreshConnection()
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("TCP_PROXY_REFRESH_FAILED", e)
        }
    }

    /**
     * NativeEventEmitter on the JS side calls these two methods; events go out through
     * WireGuardBridgeEvents, so they do nothing here.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit

    @ReactMethod
    fun isRealitySupported(promise: Promise) {
        promise.resolve(isRealitySupportedInternal())
    }

    @ReactMethod
    fun startRealityProxy(
        serverHost: String,
        serverPort: Int,
        targetPort: Int,
        uuid: String,
        publicKey: String,
        shortId: String,
        sni: String,
        promise: Promise
    ) {
        try {
            // The support check runs before any RealityProxy is created, so an unsupported build
            // never allocates one.
            if (!isRealitySupportedInternal()) {
                promise.reject(
                    "REALITY_PROXY_UNSUPPORTED",
                    "Reality transport is not supported on this device/build"
                )
                return
            }

            val proxy = realityProxy ?: RealityProxy(reactContext).also {
                realityProxy = it
            }

            // As with the TCP proxy, a running instance is stopped before it is restarted with new
            // parameters.
            if (proxy.isRunning()) {
                proxy.stop()
            }
            proxy.start(serverHost, serverPort, targetPort, uuid, publicKey, shortId, sni)
            promise.resolve(proxy.getPort())
        } catch (e: Exception) {
            promise.reject("REALITY_PROXY_FAILED", e)
        }
    }

    @ReactMethod
    fun stopRealityProxy(promise: Promise) {
        try {
            realityProxy?.stop()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("REALITY_PROXY_STOP_FAILED", e)
        }
    }

    private fun isRealitySupportedInternal(): Boolean {
        return false
    }

    /**
     * Order: tunnel DOWN, then "disconnected", then both proxies stopped. "disconnected" is
     * emitted even when no tunnel was ever created; if setState throws, the proxies stay up and
     * the promise is rejected.
     */
    @ReactMethod
    fun stopTunnel(promise: Promise) {
        try {
            if (tunnel != null) {
                backend.setState(tunnel!!, Tunnel.State.DOWN, null)
            }
            emitTunnelStatus("disconnected", "stop_tunnel")
            wsTunnelProxy?.stop()
            realityProxy?.stop()
            tcpProxyConfig = null
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("STOP_TUNNEL_FAILED", e)
        }
    }

    /**
     * Opens one TCP connect per host in parallel and resolves a map from host to elapsed
     * milliseconds, with -1 for a failed connect. Null entries are skipped, and repeated hosts
     * share one key.
     */
    @ReactMethod
    fun measureLatencies(hosts: ReadableArray, port: Int, timeoutMs: Int, promise: Promise) {
        Thread {
            try {
                val results = ConcurrentHashMap<String, Int>()
                val threads = mutableListOf<Thread>()

                for (i in 0 until hosts.size()) {
                    val host = hosts.getString(i) ?: continue
                    val t = Thread {
                        // The timer starts before InetSocketAddress resolves the name, so DNS
                        // lookup time is part of the measured latency.
                        val start = System.currentTimeMillis()
                        try {
                            Socket().use { socket ->
                                socket.connect(InetSocketAddress(host, port), timeoutMs)
                            }
                            results[host] = (System.currentTimeMillis() - start).toInt()
                        } catch (_: Exception) {
                            results[host] = -1
                        }
                    }
                    t.start()
                    threads.add(t)
                }

                for (t in threads) {
                    // Each join waits at most timeoutMs + 1000; with timeoutMs 2000 that is 3000
                    // ms. A host whose thread is still running after its join has no entry in the
                    // result.
                    t.join(timeoutMs.toLong() + 1000)
                }

                val map = Arguments.createMap()
                for ((host, ms) in results) {
                    map.putInt(host, ms)
                }
                promise.resolve(map)
            } catch (e: Exception) {
                promise.reject("MEASURE_LATENCIES_FAILED", e)
            }
        }.start()
    }

    /**
     * A missing tunnel means "disconnected"; otherwise the backend state decides, and a connected
     * tunnel is shown as "degraded" only when the TCP proxy is running and reports "degraded".
     */
    @ReactMethod
    fun getStatus(promise: Promise) {
        val activeTunnel = tunnel
        if (activeTunnel == null) {
            promise.resolve("disconnected")
            return
        }

        val state = backend.getState(activeTunnel)
        val connectedOrDownStatus = normalizeTunnelState(state)
        if (connectedOrDownStatus == "connected") {
            val proxy = wsTunnelProxy
            val proxyHealthStatus = proxy?.getCurrentHealthStatus()
            if (proxy != null && proxy.isRunning() && proxyHealthStatus == "degraded") {
                promise.resolve("degraded")
                return
            }
        }

        promise.resolve(connectedOrDownStatus)
    }

    /**
     * Passes the status straight to the notification without emitting a JS event.
     */
    @ReactMethod
    fun setPersistentNotificationStatus(status: String, promise: Promise) {
        try {
            notificationController.updateStatus(status)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("SET_NOTIFICATION_STATUS_FAILED", e)
        }
    }

    @ReactMethod
    fun setPersistentNotificationStrings(strings: ReadableMap, promise: Promise) {
        try {
            notificationController.updateStrings(strings)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("SET_NOTIFICATION_STRINGS_FAILED", e)
        }
    }

    @ReactMethod
    fun setPersistentNotificationEnabled(enabled: Boolean, promise: Promise) {
        try {
            notificationController.setEnabled(enabled)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("SET_NOTIFICATION_ENABLED_FAILED", e)
        }
    }

    @ReactMethod
    fun consumePendingNotificationAction(promise: Promise) {
        try {
            // Resolves with whatever WireGuardNotificationActionRuntime.consumePendingAction
            // returns.
            promise.resolve(WireGuardNotificationActionRuntime.consumePendingAction(reactContext))
        } catch (e: Exception) {
            promise.reject("CONSUME_PENDING_NOTIFICATION_ACTION_FAILED", e)
        }
    }

    /**
     * The notification is cancelled only when the activity is really finishing; a configuration
     * change such as rotation also destroys the activity but keeps it.
     */
    override fun onHostDestroy() {
        val activity = reactContext.currentActivity
        if (activity != null && activity.isFinishing && !activity.isChangingConfigurations) {
            Log.i(tag, "host destroyed (app closing): dismissing VPN notification")
            notificationController.cancelNotification()
        }
    }

    /**
     * Holds the arguments of the last successful startTcpProxy call; it is cleared by stopTcpProxy
     * and stopTunnel.
     */
    private data class TcpProxyConfig(
        val serverHost: String,
        val serverPort: Int,
        val targetPort: Int,
        val secret: String
    )

    private class NoOpTunnelActionHandler : TunnelActionHandler {
        override fun runPreUp(commands: MutableCollection<String>?) = Unit

        override fun runPostUp(commands: MutableCollection<String>?) = Unit

        override fun runPreDown(commands: MutableCollection<String>?) = Unit

        override fun runPostDown(commands: MutableCollection<String>?) = Unit
    }

    /**
     * An inner class so that backend state callbacks can reach emitTunnelStatus on this module.
     */
    private inner class AppTunnel(
        private val tunnelName: String
    ) : Tunnel {
        override fun getName(): String = tunnelName

        override fun onStateChange(newState: Tunnel.State) {
            // Backend-driven state changes are reported with source "native_callback", separate
            // from the statuses emitted by startTunnel and stopTunnel.
            emitTunnelStatus(normalizeTunnelState(newState), "native_callback")
        }

        override fun isIpv4ResolutionPreferred(): Boolean = true

        override fun isMetered(): Boolean = false
    }
}
