// Stand-in for React Native's com.facebook.react.common.MapBuilder: only what RNChime calls.
package com.facebook.react.common

object MapBuilder {
  fun <K, V> of(k1: K, v1: V, k2: K, v2: V): Map<K, V> = linkedMapOf(k1 to v1, k2 to v2)

  fun <K, V> builder() = Builder<K, V>()

  class Builder<K, V> {
    private val map = LinkedHashMap<K, V>()

    fun put(key: K, value: V) = apply { map[key] = value }

    fun build(): Map<K, V> = map
  }
}
