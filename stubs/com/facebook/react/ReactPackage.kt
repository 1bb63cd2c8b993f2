// Stand-in for React Native (com.facebook.react): the package interface that RNChime implements, and the
// host's side that loads a package and drives it as React Native and JavaScript would. The real bridge
// needs a JavaScript engine and Android native libraries that a JVM can't load.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** The app's activity: hands the result of a permission request to the listener that asked for it. */
open class ReactActivity : Activity(), PermissionAwareActivity {
  private var permissionListener: PermissionListener? = null

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
      permissionListener = null
    }
  }
}

/**
 * Loads a package and plays JavaScript's part: calls the modules' methods by name, creates views and
 * sets their props, and hands each event that a module emits to [jsListener].
 */
class ReactHost(application: Context, reactPackage: ReactPackage, jsListener: (String, Any?) -> Unit) {
  val context = ReactApplicationContext(application, DeviceEventManagerModule.RCTDeviceEventEmitter(jsListener))
  private val modules = reactPackage.createNativeModules(context).associateBy { it.getName() }
  private val viewManagers = reactPackage.createViewManagers(context).associateBy { it.getName() }

  fun resume(activity: Activity) {
    context.currentActivity = activity
  }

  /**
   * Calls a module's method; returns what its promise resolved first, as JavaScript would receive it. Like the
   * bridge, a promise takes only values that cross to JavaScript.
   */
  fun call(module: String, method: String, vararg args: Any?): Any? {
    var result: Any? = null
    var settled = false
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        if (!(value == null || value is Boolean || value is Number || value is String || value is WritableNativeMap || value is WritableArray)) {
          throw RuntimeException("Cannot convert argument of type ${value.javaClass}")
        }
        if (!settled) result = value
        settled = true
      }
    }
    val target = modules.getValue(module)
    val reactMethod = annotated(target, ReactMethod::class.java) { it.name == method }
    val withPromise = reactMethod.parameterTypes.lastOrNull() == Promise::class.java
    invoke(reactMethod, target, if (withPromise) arrayOf(*args, promise) else arrayOf(*args))
    return result
  }

  fun createView(manager: String): View = viewManagers.getValue(manager).createView(ThemedReactContext(context))

  fun setProp(manager: String, view: View, prop: String, value: Any?) {
    val target = viewManagers.getValue(manager)
    invoke(annotated(target, ReactProp::class.java) { it.getAnnotation(ReactProp::class.java).name == prop }, target, arrayOf(view, value))
  }

  private fun annotated(target: Any, annotation: Class<out Annotation>, match: (Method) -> Boolean) =
    target.javaClass.declaredMethods.single { it.isAnnotationPresent(annotation) && match(it) }.apply { isAccessible = true }

  private fun invoke(method: Method, target: Any, args: Array<Any?>) {
    try {
      method.invoke(target, *args)
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }
}
