/*
 * Remembers, per user, the last acknowledged notice by storing its trimmed text and comparing
 * against it on read.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.storage.KeyValueStorage

class StoreGoldNoticeStore(
    private val storage: KeyValueStorage,
) {
    /**
     * Blank text is never acknowledged, and any change beyond outer whitespace counts as
     * unacknowledged again.
     */
    fun isAcknowledged(userId: Long?, content: String): Boolean {
        val normalized = content.trim()
        if (normalized.isEmpty()) {
            return false
        }
        return storage.getString(storageKey(userId)) == normalized
    }

    fun acknowledge(userId: Long?, content: String) {
        val normalized = content.trim()
        if (normalized.isEmpty()) {
            return
        }
        storage.putString(storageKey(userId), normalized)
    }

    /**
     * A null user shares the "default" key; for example, user 42 maps to gold_notice_42.
     */
    private fun storageKey(userId: Long?): String = "gold_notice_${userId ?: "default"}"
}
