/*
 * Loads the data behind the mine panel and drives its medal dialog through MviViewModel's
 * event-to-state flow. handleEvent sends Load and Refresh to one loading routine and toggles the
 * medal dialog directly. Loading starts an optional display-settings fetch in its own job. A
 * second coroutine then makes the profile, social count, panel info, pending-order count and
 * business identity requests one after another. Each successful result is merged into state by its
 * own copy, so a failed request leaves that part of state as it was.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.ProfileDisplaySettings
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.OrderRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job

internal class MineViewModel(
    private val userRepository: UserRepository,
    private val articleRepository: ArticleRepository,
    private val orderRepository: OrderRepository,
    private val liveRoomRepository: LiveRoomRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val loadDisplaySettings: (suspend () -> ApiResult<ProfileDisplaySettings>)? = null,
) : MviViewModel<MineState, MineEvent, MineEffect>(MineState(), dispatchers) {
    /**
     * Holds the running display-settings fetch so that a new load can cancel it before starting
     * another; it stays null until the first load that has a loader.
     */
    private var displaySettingsJob: Job? = null

    override fun handleEvent(event: MineEvent) {
        when (event) {
            MineEvent.Load,
            MineEvent.Refresh,
            -> loadPanelData(forceRefresh = event == MineEvent.Refresh)
            is MineEvent.ShowMedal -> updateState { it.copy(medal = event.medal, isMedalDialogVisible = true) }
            MineEvent.DismissMedal -> updateState { it.copy(medal = null, isMedalDialogVisible = false) }
        }
    }

    private fun loadPanelData(forceRefresh: Boolean) {
        // 展示设置在单独的任务中异步刷新，不阻塞面板数据加载。
        loadDisplaySettings?.let {
            displaySettingsJob?.cancel()
            displaySettingsJob = launch {
                (it() as? ApiResult.Success)?.let { displaySettings ->
                    updateState { state -> state.copy(displaySettings = displaySettings.data) }
                }
            }
        }
        launch {
            val user = (userRepository.getProfile() as? ApiResult.Success)?.data
            val userId = user?.id
            // Without a profile id, the business flags and center URLs are reset so that earlier
            // values are not left showing; all other fields keep their previous values.
            if (userId == null) {
                updateState {
                    it.copy(
                        merchantApproved = false,
                        canLive = false,
                        merchantCenterUrl = "",
                        anchorCenterUrl = "",
                    )
                }
                return@launch
            }
            updateState { it.copy(user = user) }

            (articleRepository.getUserSocialCount(userId) as? ApiResult.Success)?.let { socialCount ->
                updateState { it.copy(userSocialCount = socialCount.data) }
            }
            (userRepository.getUserPanelInfo(userId) as? ApiResult.Success)?.let { panel ->
                updateState {
                    it.copy(
                        vipIconUrl = panel.data.vipIconUrl,
                        medals = panel.data.medals,
                        allMedals = panel.data.allMedals,
                        level = panel.data.level,
                    )
                }
            }
            (orderRepository.getPendingPayOrderCount() as? ApiResult.Success)?.let { count ->
                updateState { it.copy(pendingPayCount = count.data.toInt().coerceAtLeast(0).coerceAtMost(999)) }
            }

            val identity = (liveRoomRepository.getBusinessIdentity() as? ApiResult.Success)?.data
            val merchantApproved = identity?.merchantApproved == true
            val canLive = identity?.canLive == true
            // A destination is requested only for a confirmed role; a missing identity or a false
            // flag skips the call, and a failed call ends up as an empty URL below.
            val merchantCenter = if (merchantApproved) {
                (liveRoomRepository.getMerchantCenterDestination() as? ApiResult.Success)?.data
            } else {
                null
            }
            val anchorCenter = if (canLive) {
                (liveRoomRepository.getAnchorCenterDestination() as? ApiResult.Success)?.data
            } else {
                null
            }
            // Flags and URLs are written in one copy, so state never shows a flag without its
            // matching URL.
            updateState {
                it.copy(
                    merchantApproved = merchantApproved,
                    canLive = canLive,
                    merchantCenterUrl = merchantCenter?.url.orEmpty(),
                    anchorCenterUrl = anchorCenter?.url.orEmpty(),
                )
            }
        }
    }
}
