// Stand-in for React Native's ReactActivityDelegate: starts the app's ReactHost and passes the
// activity's lifecycle and results to it.
package com.facebook.react

import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.start(activity!!)

  open fun onResume() = reactHost.onHostResume(activity!!)

  open fun onPause() = reactHost.onHostPause(activity!!)

  open fun onDestroy() = reactHost.onHostDestroy(activity!!)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity!!, requestCode, resultCode, data)
}
