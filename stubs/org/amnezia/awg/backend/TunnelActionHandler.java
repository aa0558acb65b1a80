// Stand-in for AmneziaWG's TunnelActionHandler: runs a config's pre/post up and down commands.
package org.amnezia.awg.backend;

import java.util.Collection;

public interface TunnelActionHandler {
  void runPreUp(Collection<String> commands);

  void runPostUp(Collection<String> commands);

  void runPreDown(Collection<String> commands);

  void runPostDown(Collection<String> commands);
}
