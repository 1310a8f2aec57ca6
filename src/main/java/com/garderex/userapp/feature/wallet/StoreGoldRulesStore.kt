/*
 * Remembers, per user, the trimmed rules text last acknowledged, so rules whose text changes count
 * as unacknowledged again.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.storage.KeyValueStorage

class StoreGoldRulesStore(
    private val storage: KeyValueStorage
) {
    fun isAcknowledged(userId: Long?, content: String): Boolean {
        val normalized = content.trim()
        // Blank rules are never acknowledged, and acknowledge never stores them.
        if (normalized.isEmpty()) return false
        // Only the exact rules text last acknowledged by this user counts as acknowledged.
        return storage.getString(storageKey(userId)) == normalized
    }

    fun acknowledge(userId: Long?, content: String) {
        val normalized = content.trim()
        if (normalized.isNotEmpty()) {
            storage.putString(storageKey(userId), normalized)
        }
    }

    private fun storageKey(userId: Long?): String {
        // A null user id shares the key ending in default; user 42 uses store_gold_rules_42.
        return "store_gold_rules_${userId ?: "default"}"
    }
}
