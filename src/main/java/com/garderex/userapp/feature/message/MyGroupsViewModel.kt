/*
 * Loads the current user's profile, then that user's group chats, and splits them into created and
 * joined lists held in MyGroupsState. Every event goes through one load path. The loading and
 * refreshing flags keep a second fetch from starting while one is running. On any failure both
 * flags are cleared and a toast effect is sent. The on-screen error is set only when no groups are
 * already shown.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.domain.repository.UserRepository

class MyGroupsViewModel(
    private val groupRepository: GroupChatRepository,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<MyGroupsState, MyGroupsEvent, MyGroupsEffect>(MyGroupsState(), dispatchers) {

    /**
     * Load and Retry show the full loading indicator, while Refresh sets only the refreshing flag.
     */
    override fun handleEvent(event: MyGroupsEvent) {
        when (event) {
            MyGroupsEvent.Load,
            MyGroupsEvent.Retry,
            -> load(false)

            MyGroupsEvent.Refresh -> load(true)
            is MyGroupsEvent.SelectTab -> updateState { it.copy(selectedTab = event.tab) }
        }
    }

    private fun load(refreshing: Boolean) {
        // A Refresh that arrives during a Load, or the reverse, is dropped instead of starting a
        // second request.
        if (currentState.loading || currentState.refreshing) return
        updateState {
            if (refreshing) it.copy(refreshing = true, errorMessage = null)
            else it.copy(loading = true, errorMessage = null)
        }
        launch {
            // The group request needs the user id, so any profile failure ends the load before
            // groups are requested.
            when (val profile = userRepository.getProfile()) {
                is ApiResult.Success -> {
                    val me = profile.data
                    when (val result = groupRepository.listForUser(me.id)) {
                        is ApiResult.Success -> {
                            val parts = partitionMyGroups(me.id, result.data)
                            updateState {
                                it.copy(
                                    loading = false,
                                    refreshing = false,
                                    createdGroups = parts.created,
                                    joinedGroups = parts.joined,
                                    errorMessage = null,
                                )
                            }
                        }
                        is ApiResult.Error -> fail(result.message)
                        is ApiResult.NetworkError -> fail("网络异常，请稍后重试")
                        else -> fail("群聊加载失败")
                    }
                }
                is ApiResult.Error -> fail(profile.message)
                is ApiResult.NetworkError -> fail("网络异常，请稍后重试")
                else -> fail("用户信息加载失败")
            }
        }
    }

    private fun fail(message: String) {
        updateState {
            // For example, a failed refresh with three created groups keeps the lists and leaves
            // error null, but with both lists empty the message becomes the error.
            it.copy(
                loading = false,
                refreshing = false,
                errorMessage = if (it.createdGroups.isEmpty() && it.joinedGroups.isEmpty()) message else null,
            )
        }
        // The toast is sent on every failure, even when error stays null because groups are still
        // visible.
        sendEffect(MyGroupsEffect.ShowToast(message))
    }
}
