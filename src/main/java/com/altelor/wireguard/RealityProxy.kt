package com.altelor.wireguard

import android.content.Context

class RealityProxy(context: Context) {
  @Suppress("UNUSED_PARAMETER", "unused")
  private val appContext = context.applicationContext

  fun start(
    serverHost: String,
    serverPort: Int,
    targetPort: Int,
    uuid: String,
    publicKey: String,
    shortId: String,
    sni: String,
  ) {
    // Every call throws, so callers must catch UnsupportedOperationException. getPort always returns
    // 0 and isRunning always returns false.
    throw UnsupportedOperationException("REALITY_PROXY_UNSUPPORTED: libv2ray.aar is missing or disabled in this build")
  }

  fun refreshConnection() {
    // no-op
  }

  fun stop() {
    // no-op when runtime is unavailable
  }

  fun getPort(): Int = 0

  fun isRunning(): Boolean = false
}
