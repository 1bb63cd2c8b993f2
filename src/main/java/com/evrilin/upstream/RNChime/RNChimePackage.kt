/*
 * Registers the RNChime native module and its local and remote video view managers with React
 * Native, creating new instances each time React asks the package for them.
 */
package com.evrilin.upstream.RNChime

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RNChimePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(RNChimeModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return mutableListOf(RNChimeLocalVideoManager(), RNChimeRemoteVideoManager())
    }
}
