// Stand-in for AmneziaWG's GoBackend: the real one runs a native VPN device, which no JVM can. It
// keeps each tunnel's state by name for the whole process, as the one VPN of a device; the
// config's pre/post up and down commands are not run.
package org.amnezia.awg.backend

import android.content.Context

import java.util.concurrent.ConcurrentHashMap

import org.amnezia.awg.config.Config

class GoBackend(context: Context, actionHandler: TunnelActionHandler) {
  private companion object {
    val states = ConcurrentHashMap<String, Tunnel.State>()
  }

  fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

  fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    if (state == Tunnel.State.UP && config == null) {
      throw IllegalArgumentException("Tunnel ${tunnel.name} has no config")
    }
    if ((states.put(tunnel.name, state) ?: Tunnel.State.DOWN) != state) {
      tunnel.onStateChange(state)
    }
    return state
  }
}
