/*
 * Implements KeyValueStorage on top of one private SharedPreferences file. Every write uses
 * commit, which blocks until the change is saved and reports success. check turns a false result
 * into an IllegalStateException.
 */
package com.garderex.userapp.core.storage

import android.content.Context
import android.content.SharedPreferences

/** 基于私有 SharedPreferences 的键值存储。 */
class AndroidKeyValueStorage(
    context: Context,
    name: String = DEFAULT_NAME,
) : KeyValueStorage {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun putString(key: String, value: String) {
        check(preferences.edit().putString(key, value).commit()) { "写入偏好失败" }
    }

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putLong(key: String, value: Long) {
        check(preferences.edit().putLong(key, value).commit()) { "写入偏好失败" }
    }

    override fun getLong(key: String): Long? {
        // contains tells an absent key apart from a stored 0, so a missing key returns null
        // instead of the default value.
        return if (preferences.contains(key)) preferences.getLong(key, 0L) else null
    }

    override fun putBoolean(key: String, value: Boolean) {
        check(preferences.edit().putBoolean(key, value).commit()) { "写入偏好失败" }
    }

    override fun getBoolean(key: String): Boolean? {
        // The same rule applies here: false is returned only when false was actually stored.
        return if (preferences.contains(key)) preferences.getBoolean(key, false) else null
    }

    override fun remove(key: String) {
        check(preferences.edit().remove(key).commit()) { "删除偏好失败" }
    }

    /**
     * This empties the whole preferences file, including keys written by any other code that uses
     * the same name.
     */
    override fun clear() {
        check(preferences.edit().clear().commit()) { "清空偏好失败" }
    }

    private companion object {
        const val DEFAULT_NAME = "app_preferences"
    }
}
