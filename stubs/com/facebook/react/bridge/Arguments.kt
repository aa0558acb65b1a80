// Stand-ins for React Native's argument types: React Native's own Arguments loads a native library,
// so maps and arrays here are plain Java collections.
package com.facebook.react.bridge

/**
 * Declares only hasKey and getString, while React Native's ReadableMap also has getters such as
 * getInt, getBoolean, getMap and getArray.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putInt(key: String, value: Int)

  fun putBoolean(key: String, value: Boolean)
}

interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : LinkedHashMap<String, Any?>(), WritableMap {
  override fun hasKey(name: String) = containsKey(name)

  override fun getString(name: String) = get(name) as String?

  override fun putString(key: String, value: String?) = set(key, value)

  override fun putInt(key: String, value: Int) = set(key, value)

  override fun putBoolean(key: String, value: Boolean) = set(key, value)
}

class JavaOnlyArray(val values: MutableList<Any?> = ArrayList()) : WritableArray {
  override fun size() = values.size

  override fun getString(index: Int) = values[index] as String?

  override fun pushMap(map: ReadableMap?) {
    values.add(map)
  }

  override fun toString() = values.toString()
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()
}
