/*
 * Fills the gold-bar pay-order screen state from four sources: the mini-program config, the user
 * profile and its addresses, the wallet balances, and the transfer payee accounts. Each private
 * loader calls one API or repository, matches its ApiResult and merges the successful data into
 * the shared state through updateState. The loaders write separate fields, so their order does not
 * change the result. Most failures leave the state untouched, a config failure sets an error, and
 * transfer-info failures appear only as toast effects.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.data.remote.dto.toGoldBarDeliveryMinimumWeights
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.GoldBarTransferPayRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository

class GoldBarPayOrderViewModel(
    private val transferPayRepository: GoldBarTransferPayRepository,
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    private val configApi: MiniProgramConfigApi
) : MviViewModel<GoldBarPayOrderState, GoldBarPayOrderEvent, GoldBarPayOrderEffect>(GoldBarPayOrderState()) {

    /**
     * Holds the last config that loaded successfully and is reset to null when a load fails.
     */
    private var appConfig: MiniProgramConfigDto? = null

    /**
     * Returns true only when the config call succeeds, so a caller can branch on it. Null or blank
     * pickup fields become a dash placeholder instead of empty text.
     */
    private suspend fun loadConfig(): Boolean =
        when (val result = safeApiCall { configApi.getConfig() }) {
            is ApiResult.Success -> {
                val cfg = result.data
                appConfig = cfg
                updateState {
                    copy(
                        deliveryMinimumWeights = cfg.metalConfigs.toGoldBarDeliveryMinimumWeights(),
                        onlinePaymentIsOpen = cfg.onlinePaymentIsOpen == true,
                        goldBarMallBalancePayEnabled = cfg.goldBarMallBalancePayEnabled == true,
                        pickupShopName = cfg.pickupShopName?.takeIf { it.isNotBlank() }
                            ?: "—",
                        pickupAddress = cfg.pickupAddress?.takeIf { it.isNotBlank() } ?: "—",
                        pickupBusinessHours = cfg.pickupBusinessHours?.takeIf { it.isNotBlank() }
                            ?: "—"
                    )
                }
                true
            }
            else -> {
                // Clearing the cache here means appConfig never holds a config from before a
                // failed reload.
                appConfig = null
                updateState { copy(null, isLoading = false, error = "履约克重配置加载失败，请重试") }
                false
            }
        }

    /** Points, vip, identity verification, default address and cash balance. */
    private suspend fun loadUserContext() {
        when (val profile = userRepository.getProfile()) {
            is ApiResult.Success -> {
                val u = profile.data
                updateState {
                    copy(
                        userPoints = u.integral,
                        isVipMember = u.isSvip,
                        isIdentityVerified = u.realNameStatus == VerifyStatus.VERIFIED
                    )
                }
            }
            else -> {}
        }
        when (val addrResult = userRepository.getAddresses()) {
            is ApiResult.Success -> {
                // Prefers the address flagged as default and falls back to the first one. An empty
                // list leaves userAddress unchanged.
                val defaultAddr = addrResult.data.firstOrNull { it.isDefault }
                    ?: addrResult.data.firstOrNull()
                if (defaultAddr != null) {
                    updateState { copy(userAddress = defaultAddr) }
                }
            }
            else -> {}
        }
        when (val balResult = walletRepository.getBalance()) {
            is ApiResult.Success ->
                updateState { copy(walletBalance = balResult.data.cashBalance.value / 100.0) }
            else -> {}
        }
    }

    /** Balance of the given metal type. */
    private suspend fun loadMetalBalance(metalType: Int) {
        when (val balResult = walletRepository.getBalance()) {
            is ApiResult.Success -> {
                // Code 2 maps to platinum and 3 to silver. Every other value, unknown codes
                // included, falls back to gold.
                val metal = when (metalType) {
                    2 -> MetalType.PLATINUM
                    3 -> MetalType.SILVER
                    else -> MetalType.GOLD
                }
                // A metal with no entry in the map yields 0.0. Otherwise the stored value is
                // divided by 100, so 250 becomes 2.5.
                val balanceInGrams = balResult.data.metalBalances[metal]?.value?.toDouble()?.div(100) ?: 0.0
                updateState { copy(metalBalance = balanceInGrams) }
            }
            else -> {}
        }
    }

    private suspend fun loadTransferInfo(goldBarMallType: Int) {
        when (val result = transferPayRepository.loadTransferInfo(goldBarMallType)) {
            is ApiResult.Success -> {
                val data = result.data
                // Bank-card transfer is preselected only when there is no Alipay account and a
                // bank card exists. If both exist, the flag stays false.
                val bankCardOnly = (data.alipay == null) && (data.bankCard != null)
                updateState { copy(transferInfo = data, useBankCardTransfer = bankCardOnly) }
                // The state is updated before this check, so empty transfer info is still stored
                // when the toast is sent.
                if (!data.hasAny) {
                    sendEffect(GoldBarPayOrderEffect.ShowToast("暂无可用收款账户"))
                }
            }

            is ApiResult.Error -> {
                // Shows the server's error message as it was returned.
                sendEffect(GoldBarPayOrderEffect.ShowToast(result.message))
            }

            is ApiResult.NetworkError -> {
                sendEffect(GoldBarPayOrderEffect.ShowToast("获取转账信息失败"))
            }
        }
    }

}
