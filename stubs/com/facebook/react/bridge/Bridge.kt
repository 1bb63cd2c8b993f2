// Stand-in for React Native's bridge (com.facebook.react.bridge): only what RNChime and its host call.
// Maps and arrays are plain Kotlin collections underneath, so the host can read what came.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

interface NativeModule {
  fun getName(): String
}

/** The app's context; the host sets the current activity when it resumes one. */
class ReactApplicationContext(base: Context, private val deviceEventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter) :
  ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null

  fun <T> getJSModule(jsModule: Class<T>): T = jsModule.cast(deviceEventEmitter)
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  protected val currentActivity: Activity?
    get() = reactContext.currentActivity
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
}

class WritableNativeMap(map: Map<String, Any?>) : LinkedHashMap<String, Any?>(map)

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableNativeMap?) {
    add(map)
  }
}

object Arguments {
  fun makeNativeMap(map: Map<String, Any?>) = WritableNativeMap(map)

  fun makeNativeArray(list: List<Any?>) = WritableArray().apply { addAll(list) }

  fun createArray() = WritableArray()
}
