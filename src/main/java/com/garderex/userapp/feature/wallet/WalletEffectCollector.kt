/*
 * Turns each wallet effect into either a toast text written to the shared toast state or a
 * navigation callback; for verification and withdrawal success it sets the toast first, then waits
 * before calling back.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.MutableState
import com.garderex.userapp.core.util.toSafeUserMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * 副作用收集：Toast 提示、实名认证跳转、提现成功跳转。
 */
internal class WalletEffectCollector(
    private val onAddAccount: () -> Unit,
    private val onNavigateToVerify: () -> Unit,
    private val onWithdrawSuccess: () -> Unit,
    private val toast: MutableState<String?>,
) : FlowCollector<WalletEffect> {
    /**
     * The flow's collect calls this one value at a time, so while a delay below is pending, later
     * effects wait.
     */
    override suspend fun emit(value: WalletEffect) {
        when (value) {
            is WalletEffect.ShowError -> toast.value = value.message.toSafeUserMessage()
            WalletEffect.NavigateToAddCard -> onAddAccount()
            WalletEffect.NavigateToVerify -> {
                toast.value = "请先进行实名认证"
                // The toast is already set during these 600 ms, before onNavigateToVerify runs.
                delay(600)
                onNavigateToVerify()
            }
            is WalletEffect.ShowMessage -> toast.value = value.message.toSafeUserMessage()
            WalletEffect.WithdrawSuccess -> {
                toast.value = "提现申请已提交"
                // A longer 1200 ms pause before onWithdrawSuccess runs.
                delay(1200)
                onWithdrawSuccess()
            }
        }
    }
}
