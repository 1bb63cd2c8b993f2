// Stand-in for React Native's com.facebook.react.uimanager.annotations.ReactProp.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
