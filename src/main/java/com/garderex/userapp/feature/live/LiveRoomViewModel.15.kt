/*
 * Keeps the live room state in step with asynchronous lookups and drops any result that arrives
 * after the room, transition or session it was made for has changed. Each lookup first captures a
 * revision number and the room identifiers, then launches on the IO dispatcher, and its result is
 * written only if those values still match. The follow query also captures the mutation revision,
 * so a follow change made while the query runs is not overwritten by the older server value. Price
 * snapshots replace the stored one only when their timestamp is newer.
 */
package com.garderex.userapp.feature.live

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.MetalPriceSnapshot
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.usecase.GetMetalPricesUseCase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Loads the anchor follow state, the wallet balance and the metal prices into the live room state.
class LiveRoomViewModel(
    private val getMetalPrices: GetMetalPricesUseCase,
    private val repository: LiveRoomRepository,
    private val articleRepository: ArticleRepository,
    private val walletRepository: WalletRepository,
) : MviViewModel<LiveRoomState, LiveRoomEvent, LiveRoomEffect>() {
    /**
     * Captured when a follow query starts; if it differs when the reply arrives, the reply is
     * dropped.
     */
    private var anchorFollowMutationRevision = 0L
    /**
     * Each call takes the next value, so a slow reply from call 2 is not written once call 3 has
     * started.
     */
    private var anchorFollowQueryRevision = 0L
    private var balanceQueryRevision = 0L
    /**
     * The increments and reads happen under this lock, so two concurrent calls never receive the
     * same revision.
     */
    private val requestRevisionMutex = Mutex()

    private suspend fun loadAnchorFollowAndBalance(
        anchorMemberId: Long,
        roomId: Long,
        transitionId: Long,
    ) {
        // A missing room gives session 0. The id is captured now so that later checks compare
        // against the session this call began in.
        val roomSessionId = currentState.room?.currentSessionId ?: 0L
        val anchorFollowRequestRevision: Long
        val balanceRequestRevision: Long
        requestRevisionMutex.withLock {
            anchorFollowQueryRevision += 1
            balanceQueryRevision += 1
            anchorFollowRequestRevision = anchorFollowQueryRevision
            balanceRequestRevision = balanceQueryRevision
        }
        if (anchorMemberId > 0) {
            // Read before the network call, so a follow mutation made during the call shows up as
            // a mismatch afterwards.
            val mutationRevision = anchorFollowMutationRevision
            // The loading flags are only changed while this anchor and session are still current.
            if (isCurrentAnchorSession(roomId, transitionId, roomSessionId, anchorMemberId)) {
                updateState {
                    copy(
                        anchorFollowLoaded = false,
                        anchorFollowLoading = true,
                    )
                }
            }
            launch(dispatchers.io) {
                val result = articleRepository.getUserSocialCount(anchorMemberId)
                if (
                    isLatestAnchorFollowQuery(anchorFollowRequestRevision) &&
                    isCurrentAnchorSession(roomId, transitionId, roomSessionId, anchorMemberId) &&
                    mutationRevision == anchorFollowMutationRevision
                ) {
                    when (result) {
                        is ApiResult.Success -> updateState {
                            copy(
                                followedTarget = result.data.followMark,
                                anchorFollowLoaded = true,
                                anchorFollowLoading = false,
                            )
                        }

                        else -> updateState {
                            copy(
                                anchorFollowLoaded = false,
                                anchorFollowLoading = false,
                            )
                        }
                    }
                }
            }
        }
        // On a failure the shown balance stays as it is.
        if (acceptsRealtimeConnection(currentState)) {
            launch(dispatchers.io) {
                when (val result = walletRepository.getBalance()) {
                    is ApiResult.Success -> {
                        if (
                            isLatestBalanceQuery(balanceRequestRevision) &&
                            isCurrentRoomSession(roomId, transitionId, roomSessionId)
                        ) {
                            updateState {
                                copy(metalBalance = result.data.metalDisplayGrams)
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    private suspend fun loadMetalPrices(
        roomId: Long,
        transitionId: Long,
    ) {
        // Fetched prices pass false, so a snapshot whose timestamp equals the one already held
        // leaves the stored prices unchanged.
        when (val result = getMetalPrices()) {
            is ApiResult.Success -> if (isCurrentTransition(roomId, transitionId)) {
                applyMetalPrices(result.data, replaceEqualTimestamp = false)
            }

            else -> Unit
        }
    }

    private fun applyMetalPrices(
        snapshot: MetalPriceSnapshot,
        replaceEqualTimestamp: Boolean,
    ) {
        updateState {
            val current = metalPrices
            // For example, with a held timestamp of 100, a snapshot at 101 always replaces it. A
            // snapshot at 100 replaces it only when replaceEqualTimestamp is true, and one at 99
            // never does.
            when {
                current == null || snapshot.ts > current.ts -> copy(
                    metalPrices = snapshot,
                )
                replaceEqualTimestamp && snapshot.ts == current.ts -> copy(
                    metalPrices = snapshot,
                )
                else -> this
            }
        }
    }

}
