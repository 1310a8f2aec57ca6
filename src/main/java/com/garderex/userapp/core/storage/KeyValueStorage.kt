/*
 * Small persistent key-value store: strings, longs and booleans by key, where a missing key reads
 * as null. AndroidKeyValueStorage keeps it in private SharedPreferences.
 */
package com.garderex.userapp.core.storage

/** 通用键值存储。 */
interface KeyValueStorage {
    fun putString(key: String, value: String)
    fun getString(key: String): String?
    fun putLong(key: String, value: Long)
    fun getLong(key: String): Long?
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String): Boolean?
    fun remove(key: String)
    fun clear()
}
