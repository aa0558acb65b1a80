// Stand-in for AmneziaWG's Tunnel: a native VPN device that no JVM can run.
package org.amnezia.awg.backend;

public interface Tunnel {
  enum State {
    DOWN,
    UP
  }

  String getName();

  void onStateChange(State newState);

  boolean isIpv4ResolutionPreferred();

  boolean isMetered();
}
