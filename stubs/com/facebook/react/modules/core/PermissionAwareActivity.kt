// Stand-in for React Native's com.facebook.react.modules.core: only what RNChime and its host call.
package com.facebook.react.modules.core

interface PermissionListener {
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
}

interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}

class DeviceEventManagerModule {
  /** Delivers a device event, its name and data, to whoever listens in JavaScript. */
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
