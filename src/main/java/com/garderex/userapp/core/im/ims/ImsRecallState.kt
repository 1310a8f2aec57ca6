/*
 * Tracks, per generation, which ids were seen recalled and which have had a notification emitted,
 * in one MutableStateFlow changed by compare-and-set retry loops. reset starts a new generation
 * with both sets empty, and calls carrying another generation throw CancellationException.
 */
package com.garderex.userapp.core.im.ims

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ImsRecallState {
    private val state = MutableStateFlow(State())
    fun reset(generation: Long) { state.value = State(generation) }
    fun observe(generation: Long, id: String, recalled: Boolean): Boolean {
        while (true) {
            val value = state.value
            if (value.generation != generation) throw CancellationException("消息账号或环境已变化")
            // An id already observed still returns true even when recalled is now false.
            if (id in value.observed) return true
            if (!recalled) return false
            val next = value.copy(observed = value.observed + id)
            if (state.compareAndSet(value, next)) return true
        }
    }
    suspend fun notify(
        generation: Long,
        id: String,
        emit: suspend () -> Unit,
    ) {
        while (true) {
            val value = state.value
            if (value.generation != generation) throw CancellationException("消息账号或环境已变化")
            if (id in value.notifications) return
            val next = value.copy(notifications = value.notifications + id)
            if (state.compareAndSet(value, next)) break
        }
        try {
            emit()
        } catch (error: Throwable) {
            // If emit fails, the id is released so a later notify can retry, but only while the
            // generation is unchanged.
            state.update { if (it.generation == generation) it.copy(notifications = it.notifications - id) else it }
            throw error
        }
    }
    private data class State(
        val generation: Long = 0,
        val observed: Set<String> = emptySet(),
        val notifications: Set<String> = emptySet(),
    )
}
