package com.evrilin.upstream.RNChime

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Sends the module's events to JavaScript as React Native device events.
 */
class RNChimeEventEmitter(private val reactContext: ReactApplicationContext) {
  fun sendMessage(name: String, data: Any?) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, data)
  }
}
