/*
 * Loads join info for chatCode on creation and turns UI events into state changes and one-shot
 * effects for a join request. Both loadGroup and submit set state first, then launch a coroutine
 * that calls the repository and writes the outcome back through updateState. The loading and
 * submitting flags gate submit, so no request starts while info is still loading or another
 * submission is running.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.GroupChatRepository
import java.util.concurrent.CancellationException

class JoinGroupViewModel(
    val chatCode: String,
    private val repository: GroupChatRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<JoinGroupState, JoinGroupEvent, JoinGroupEffect>(JoinGroupState(), dispatchers) {
    init {
        loadGroup()
    }

    override fun handleEvent(event: JoinGroupEvent) {
        when (event) {
            JoinGroupEvent.Retry -> loadGroup()
            is JoinGroupEvent.ReasonChanged -> updateState {
                // Caps input at MAX_REASON_LENGTH, so pasting 60 characters keeps the first 50;
                // trimming happens only at submit.
                it.copy(reason = event.value.take(MAX_REASON_LENGTH))
            }

            JoinGroupEvent.Submit -> submit()
            // Does nothing while no group has been loaded.
            JoinGroupEvent.OpenPublicPreview -> currentState.group?.let {
                sendEffect(JoinGroupEffect.PublicPreview(it))
            }
        }
    }

    private fun loadGroup() {
        // A blank code ends loading with an error and never reaches the repository.
        if (chatCode.isBlank()) {
            updateState { it.copy(loading = false, errorMessage = "群聊信息无效") }
            return
        }

        updateState { it.copy(loading = true, errorMessage = null) }
        launch {
            val result = try {
                repository.joinInfo(chatCode)
            } catch (cancellation: CancellationException) {
                // Rethrown so coroutine cancellation still propagates instead of showing a load
                // error.
                throw cancellation
            } catch (_: Throwable) {
                updateState { it.copy(loading = false, errorMessage = "群聊信息加载失败") }
                return@launch
            }
            when (result) {
                is ApiResult.Success -> updateState {
                    it.copy(group = result.data, loading = false, errorMessage = null)
                }

                is ApiResult.Error -> updateState {
                    // A blank server message falls back to the generic load-failure text.
                    it.copy(loading = false, errorMessage = result.message.ifBlank { "群聊信息加载失败" })
                }

                is ApiResult.NetworkError -> updateState {
                    it.copy(loading = false, errorMessage = "网络连接失败，请重试")
                }

                else -> updateState { it.copy(loading = false, errorMessage = "群聊信息加载失败") }
            }
        }
    }

    private fun submit() {
        if (currentState.submitting || currentState.loading) return
        val group = currentState.group ?: return
        val reason = currentState.reason.trim()
        // First match wins, so a member with a blank reason gets the membership message, not the
        // reason prompt. A status of 0 is the pending value written after a successful submit.
        val validationMessage = when {
            group.isInGroup -> "你已在群聊中"
            group.applicationStatus == 0 -> "已申请，等待审核"
            group.isFull -> "群聊已满"
            reason.isBlank() -> "请填写申请理由"
            else -> null
        }
        if (validationMessage != null) {
            sendEffect(JoinGroupEffect.ShowMessage(validationMessage))
            return
        }

        updateState { it.copy(submitting = true) }
        launch {
            val result = try {
                repository.submitApplication(
                    chatCode,
                    reason,
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Throwable) {
                // Exceptions become an Error result so the message branch below handles them.
                ApiResult.Error(0, "提交失败，请重试")
            }
            // Cleared before branching so both outcomes re-enable submit.
            updateState { it.copy(submitting = false) }
            if (result is ApiResult.Success) {
                // Marks the captured group as pending, which blocks resubmission, and clears the
                // reason so hasUnsavedChanges turns false.
                updateState {
                    it.copy(
                        group = group.copy(applicationStatus = 0),
                        reason = "",
                    )
                }
                sendEffect(JoinGroupEffect.Submitted)
            } else {
                // Results that are neither Success nor Error, such as NetworkError, get the
                // network fallback text.
                sendEffect(
                    JoinGroupEffect.ShowMessage(
                        (result as? ApiResult.Error)?.message ?: "提交失败，请检查网络后重试",
                    ),
                )
            }
        }
    }

    companion object {
        const val MAX_REASON_LENGTH = 50
    }
}
