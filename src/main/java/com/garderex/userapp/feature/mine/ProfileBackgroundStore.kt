/*
 * Keeps each user's profile background image in the file cache under a per-user key and tells live
 * observers when it changes. save writes the cache, then emits a copied update on a flow shared
 * through the companion. observe first emits the cached value, which may be null, then only that
 * user's later updates.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.storage.FileCacheManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow

class ProfileBackgroundStore(
    private val fileCache: FileCacheManager
) {
    suspend fun load(userId: Long): ByteArray? {
        return fileCache.get(cacheKey(userId))
    }

    suspend fun save(userId: Long, bytes: ByteArray) {
        // Empty arrays are rejected with an IllegalArgumentException before anything is cached or
        // emitted.
        require(bytes.isNotEmpty()) {
            "背景图片不能为空"
        }

        fileCache.put(
            key = cacheKey(userId),
            bytes = bytes,
            ttlMs = LOCAL_BACKGROUND_TTL_MS
        )
        // tryEmit never suspends. With replay 0 and one extra buffer slot, an update is lost when
        // nobody is collecting or the slot is full, and the copy keeps later changes to the
        // caller's array out of it.
        updates.tryEmit(Update(userId = userId, bytes = bytes.copyOf()))
    }

    fun observe(userId: Long): Flow<ByteArray?> = flow {
        emit(load(userId))
        // Each update is copied again per collector, so one collector mutating its array cannot
        // affect another.
        updates
            .filter { it.userId == userId }
            .collect { update ->
                emit(update.bytes.copyOf())
            }
    }

    private fun cacheKey(userId: Long): String {
        return "profile/background/$userId"
    }

    private companion object {
        /**
         * 3650 days, about ten years in milliseconds.
         */
        const val LOCAL_BACKGROUND_TTL_MS: Long = 3650L * 24L * 60L * 60L * 1_000L

        /**
         * In the companion, this flow is shared by every store instance, so observers see saves
         * made through any instance.
         */
        val updates = MutableSharedFlow<Update>(
            replay = 0,
            extraBufferCapacity = 1
        )

        data class Update(
            val userId: Long,
            val bytes: ByteArray
        )
    }

}
