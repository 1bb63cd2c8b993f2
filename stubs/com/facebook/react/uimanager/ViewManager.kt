// Stand-in for React Native's com.facebook.react.uimanager: only what RNChime and its host call.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.bridge.NativeModule

class ThemedReactContext(base: Context) : ContextWrapper(base)

abstract class ViewManager<T : View, C> : NativeModule {
  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
