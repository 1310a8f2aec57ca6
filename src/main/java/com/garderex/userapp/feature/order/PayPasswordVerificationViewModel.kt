/*
 * Checks a six-digit payment password with the repository and reports the result through state and
 * effects. Events come in through handleEvent. Submit runs local format checks, marks the state as
 * verifying and starts one coroutine. That coroutine either emits Verified with the password or
 * calls fail, which clears verifying and sets an error message. The verificationJob field is
 * shared with Dismiss, which marks the screen dismissed, so later submits are ignored, and then
 * cancels the job. A success leaves verifying set, so the screen must send ConfirmationDelivered
 * to clear it.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.repository.UserRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class PayPasswordVerificationViewModel(
    private val userRepository: UserRepository
) : MviViewModel<
    PayPasswordVerificationState,
    PayPasswordVerificationEvent,
    PayPasswordVerificationEffect
>(PayPasswordVerificationState()) {
    private var verificationJob: Job? = null

    override fun handleEvent(event: PayPasswordVerificationEvent) {
        when (event) {
            is PayPasswordVerificationEvent.Submit -> verify(event.password)
            PayPasswordVerificationEvent.ConfirmationDelivered ->
                updateState { copy(verifying = false) }

            PayPasswordVerificationEvent.DismissError ->
                updateState { copy(errorMessage = null) }

            PayPasswordVerificationEvent.Dismiss -> {
                updateState {
                    copy(
                        verifying = false,
                        errorMessage = null,
                        dismissed = true
                    )
                }
                verificationJob?.cancel()
            }
        }
    }

    private fun verify(password: String) {
        // Blocks a second submit while a check is running, and blocks every submit once the screen
        // is dismissed.
        if (currentState.verifying || currentState.dismissed) return
        if (password.length != 6 || !password.all { it in '0'..'9' }) {
            fail("请输入6位支付密码")
            return
        }

        updateState {
            copy(verifying = true, errorMessage = null)
        }
        verificationJob = launch {
            val result = try {
                userRepository.confirmPayPassword(password)
            } catch (e: CancellationException) {
                // Rethrown so that a cancellation is not reported as a failed verification.
                throw e
            } catch (e: Exception) {
                fail("密码验证失败，请重试")
                return@launch
            }
            // Stops before changing state or sending an effect if Dismiss cancelled the job while
            // the call was running.
            ensureActive()
            when (result) {
                is ApiResult.Success -> if (result.data) {
                    sendEffect(PayPasswordVerificationEffect.Verified(password))
                } else {
                    fail("支付密码错误")
                }

                is ApiResult.Error -> fail(result.message.ifBlank { "密码验证失败，请重试" })
                is ApiResult.NetworkError -> fail("网络异常，请稍后重试")
                else -> fail("密码验证失败，请重试")
            }
        }
    }

    private fun fail(message: String) {
        updateState {
            copy(
                verifying = false,
                errorMessage = message
            )
        }
    }
}
