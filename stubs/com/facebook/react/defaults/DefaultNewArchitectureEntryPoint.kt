// Stand-in for React Native's DefaultNewArchitectureEntryPoint: holds the release level and the
// Fabric flag that the app reads.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic
  val fabricEnabled: Boolean = true
}
