/*
 * Fetches room details for live room previews, at most two rooms per transition, and drops or
 * cancels that work once a newer transition or cancel() supersedes it. All shared state is one
 * immutable Batch in a MutableStateFlow, changed only by compare-and-set retry loops. load first
 * claims room ids, then launches one job that fetches them in parallel, then attaches that job
 * only if its generation is still current.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.LiveRoom
import com.garderex.userapp.domain.model.RoomDetail
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class LiveRoomPreviewLoader(
    private val launchTask: (suspend () -> Unit) -> Job,
    private val getDetail: suspend (Long) -> ApiResult<RoomDetail>,
) {
    /**
     * generation changes on every new transition and on every cancel, so a job launched under an
     * older generation can tell it is stale; requested is never cleared within a batch.
     */
    private data class Batch(
        val generation: Long = 0L,
        val transitionId: Long = Long.MIN_VALUE,
        val cancelled: Boolean = false,
        val requested: Set<Long> = emptySet(),
        val jobs: List<Job> = emptyList(),
    )

    private val batch = MutableStateFlow(Batch())

    fun load(
        rooms: List<LiveRoom>,
        transitionId: Long,
        onLoaded: (LiveRoom) -> Unit,
    ) {
        var targets: List<LiveRoom> = emptyList()
        var generation = 0L
        while (true) {
            val current = batch.value
            // Calls for an older transition, or for one that was cancelled, do nothing; a later
            // transitionId starts a fresh batch.
            if (transitionId < current.transitionId || transitionId == current.transitionId && current.cancelled) return
            // A newer transition starts a fresh batch and cancels the jobs of the old one.
            if (transitionId > current.transitionId) {
                val next = Batch(generation = current.generation + 1, transitionId = transitionId)
                if (batch.compareAndSet(current, next)) current.jobs.forEach(Job::cancel)
                continue
            }
            val candidates = rooms
                .distinctBy { it.id }
                .filterNot { it.id in current.requested }
            // Caps the whole batch, not each call: with one id already requested and a limit of 2,
            // at most one new room is taken.
            targets = candidates.take((PARALLEL_LIMIT - current.requested.size).coerceAtLeast(0))
            if (targets.isEmpty()) return
            generation = current.generation
            val next = current.copy(requested = current.requested + targets.map { it.id })
            if (batch.compareAndSet(current, next)) break
        }

        val job = launchTask {
            coroutineScope {
                targets.forEach { room ->
                    launch {
                        val result = getDetail(room.id)
                        // Only a successful result for the same room id is reported, with the
                        // anchor fields copied onto the room.
                        if (result is ApiResult.Success && result.data.room.id == room.id) {
                            onLoaded(
                                result.data.room.copy(
                                    anchorNickname = result.data.anchorNickname,
                                    anchorAvatar = result.data.anchorAvatar,
                                ),
                            )
                        }
                    }
                }
            }
        }
        // Attach the job to its batch, or cancel it if the batch was replaced meanwhile.
        while (true) {
            val latest = batch.value
            // A cancel or a newer transition between claiming and launching bumps the generation,
            // so this job would never be cancelled through the batch and is stopped here.
            if (latest.generation != generation) {
                job.cancel()
                return
            }
            val next = latest.copy(jobs = latest.jobs + job)
            if (batch.compareAndSet(latest, next)) return
        }
    }

    fun cancel() {
        while (true) {
            val current = batch.value
            // Keeping transitionId with cancelled set makes later load calls for the same
            // transition return at once.
            val next = Batch(current.generation + 1, current.transitionId, cancelled = true)
            if (batch.compareAndSet(current, next)) {
                current.jobs.forEach(Job::cancel)
                return
            }
        }
    }

    private companion object {
        const val PARALLEL_LIMIT = 2
    }

}
