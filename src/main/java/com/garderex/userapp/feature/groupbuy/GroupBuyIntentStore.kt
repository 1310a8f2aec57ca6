/*
 * Keeps one idempotent id per user, action and resource in key-value storage and returns the same
 * id while the parameter fingerprint is unchanged; id reads or replaces the record, and clear
 * removes it so the next id call starts fresh.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.storage.KeyValueStorage
import com.garderex.userapp.core.util.currentTimeMillis
import kotlin.random.Random

/**
 * 拼团可重复页面意图幂等键。key 绑定 user/action/resource；同一业务参数指纹复用同一 id，
 * 指纹变化时生成新 id。
 */
class GroupBuyIntentStore(private val storage: KeyValueStorage) {

    /** 为 (user, action, resource) 取/建幂等 id；fingerprint 变化或无记录时生成新 id */
    fun id(userId: Long, action: String, resource: String, parameters: String): String {
        val k = key(userId, action, resource)
        val fp = groupBuyIntentFingerprint(parameters)
        // 存储格式为 "指纹:id"
        val stored = storage.getString(k)?.split(':', limit = 2)
        // A missing, malformed or differently fingerprinted record falls through here and is
        // overwritten below.
        if (stored != null && stored.size == 2 && stored[0] == fp) return stored[1]
        val id = "gb-${currentTimeMillis()}-${Random.nextInt(100_000, 999_999)}"
        storage.putString(k, "$fp:$id")
        return id
    }

    /** 清除本次意图的记录 */
    fun clear(userId: Long, action: String, resource: String) {
        storage.remove(key(userId, action, resource))
    }

    private fun key(userId: Long, action: String, resource: String): String =
        "gb_intent_${userId}_${action}_${resource}"
}
