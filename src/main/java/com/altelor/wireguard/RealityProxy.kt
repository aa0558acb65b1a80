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
    // Every call throws, so callers must catch UnsupportedOperationException. port always reads 0
    // and isRunning always reads false.
    throw UnsupportedOperationException("REALITY_PROXY_UNSUPPORTED: libv2ray.aar is missing or disabled in this build")
  }

  fun refreshConnection() {
    // no-op
  }

  fun stop() {
    // no-op when runtime is unavailable
  }

  val port: Int
    get() = 0

  val isRunning: Boolean
    get() = false
}
