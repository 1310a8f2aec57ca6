/*
 * Runs the wallet's precious-metal screen: it loads balances, prices, per-metal config and bar
 * inventory, then drives the transfer, sell and pickup-reservation flows. Each flow is two steps:
 * a request event runs checks and fills a pending object in state, and a confirm event submits
 * that pending object through a repository. The shared `submitting` flag stops a second submit
 * while one is running, and `finish` clears every pending flow and reloads data after any success.
 * Price collectors start once, on the first sell-page load, and then keep the sell prices live.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.domain.model.MetalType
import com.garderex.userapp.domain.repository.ESignRepository
import com.garderex.userapp.domain.repository.GoldPriceRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.domain.repository.WithdrawRepository
import com.garderex.userapp.domain.usecase.SubmissionIdentity
import com.garderex.userapp.domain.usecase.checkSubmissionIdentity

/**
 * All results reach the UI through immutable `copy` updates to `MaterialOperationsState`, and
 * one-off messages go through `sendEffect`; work that suspends runs in `launch`.
 */
class MaterialOperationsViewModel(
    private val walletRepository: WalletRepository,
    private val userRepository: UserRepository,
    private val goldPriceRepository: GoldPriceRepository,
    private val withdrawRepository: WithdrawRepository,
    private val configApi: MiniProgramConfigApi,
    private val eSignRepository: ESignRepository,
    private val settingsRepository: SettingsRepository,
) : MviViewModel<MaterialOperationsState, MaterialOperationsEvent, MaterialOperationsEffect>(
    MaterialOperationsState(),
) {
    /**
     * Set on the first `observeSellPrices` call and never cleared, so the per-metal price
     * collectors are started at most once while this view model lives.
     */
    private var observingSellPrices = false

    /**
     * Starts the overview and inventory loads as soon as the view model is built, without waiting
     * for an event.
     */
    init {
        refresh()
    }

    override fun handleEvent(event: MaterialOperationsEvent) {
        when (event) {
            MaterialOperationsEvent.Refresh -> refresh()
            MaterialOperationsEvent.RefreshInventory -> refreshInventory()
            // Opening the sell page starts the price stream, which does nothing if already
            // running, and reloads the sell agreement text.
            MaterialOperationsEvent.LoadSellPage -> {
                observeSellPrices()
                refreshSellAgreement()
            }
            MaterialOperationsEvent.LoadExchangePage -> {
                // The pickup agreement is reloaded only when its state does not report ready, so
                // reopening the page after a good load makes no request.
                if (!currentState.pickupAgreement.isReady) refreshPickupAgreement()
            }
            MaterialOperationsEvent.RefreshPickupAgreement -> refreshPickupAgreement()
            is MaterialOperationsEvent.RequestTransfer -> requestTransfer(event)
            is MaterialOperationsEvent.ConfirmTransferPassword -> confirmTransfer()
            // This dismiss does not check `submitting`; `confirmTransfer` has already taken its
            // pending value, so clearing state here does not stop a running transfer.
            MaterialOperationsEvent.DismissTransferPassword -> updateState {
                copy(
                    showTransferPassword = false,
                    pendingTransfer = null,
                )
            }
            is MaterialOperationsEvent.RequestSell -> requestSell(event)
            is MaterialOperationsEvent.ConfirmSellPassword -> confirmSell(event.password)
            // While a sale is being submitted the dismiss is ignored, so the password dialog and
            // its pending sale stay until `finish` clears them.
            MaterialOperationsEvent.DismissSellPassword -> if (!currentState.submitting) {
                updateState {
                    copy(
                        showSellPassword = false,
                        pendingSale = null,
                    )
                }
            }
            MaterialOperationsEvent.RefreshSellAgreement -> refreshSellAgreement()
            is MaterialOperationsEvent.Reserve -> reserve(event)
            is MaterialOperationsEvent.ConfirmReservation -> confirmReservation(event.date)
            // Same guard as the sell dismiss: dates and the pending reservation cannot be dropped
            // while a submit is running.
            MaterialOperationsEvent.DismissReservationDatePicker -> if (!currentState.submitting) {
                updateState {
                    copy(
                        availableReservationDates = emptyList(),
                        pendingReservation = null,
                    )
                }
            }
        }
    }

    private fun refresh() {
        refreshOverview()
        refreshInventory()
    }

    /**
     * Starts one collector per `MetalType` entry. Each one rewrites only its own key in
     * `pricesByKey`, so collectors for different metals do not overwrite each other.
     */
    private fun observeSellPrices() {
        if (observingSellPrices) return
        observingSellPrices = true
        MetalType.entries.forEach { metal ->
            launch {
                goldPriceRepository.observePrice(metal).collect { price ->
                    updateState {
                        val updatedPrices = pricesByKey.toMutableMap().apply {
                            // A price with `fen` 45012 is stored as 450.12; a null price or null
                            // sell price is stored as 0.0.
                            this[metal.key()] = (price?.sellPrice?.fen ?: 0L) / 100.0
                        }
                        copy(pricesByKey = updatedPrices)
                    }
                }
            }
        }
    }

    private fun refreshPickupAgreement() {
        // Returns early if a load is already running, so repeated taps start only one request.
        if (currentState.pickupAgreement.loading) return
        // Loading is set before launching, so a call made at once afterwards sees it and returns.
        updateState {
            copy(
                pickupAgreement = MetalExchangeAgreementState(loading = true),
            )
        }
        launch {
            // The repository method is passed as a function reference, and the shared loader
            // decides which agreement state comes back.
            val agreement = loadMetalExchangeAgreement(settingsRepository::getAgreement)
            updateState {
                copy(
                    pickupAgreement = agreement,
                )
            }
        }
    }

    private fun refreshSellAgreement() {
        // Skips the call while a load is in progress; the flag is raised inside the coroutine
        // below.
        if (currentState.sellAgreementLoading) return
        launch {
            updateState {
                copy(
                    sellAgreementLoading = true,
                    sellAgreementError = null,
                )
            }
            when (val result = settingsRepository.getAgreement("soldGold")) {
                is ApiResult.Success -> updateState {
                    copy(
                        sellAgreementContent = result.data.content,
                        sellAgreementError = result.data.content.takeIf(String::isBlank)?.let { "协议内容为空" },
                        sellAgreementLoading = false,
                    )
                }
                else -> updateState {
                    // Any non-success result turns the loading flag off and keeps the previous
                    // agreement text, with the result's own message or the fallback.
                    copy(
                        sellAgreementLoading = false,
                        sellAgreementError = result.message("协议加载失败，请重试"),
                    )
                }
            }
        }
    }

    /**
     * Loads prices, balance and config one after another inside a single coroutine, derives every
     * per-metal map, and then writes them all in one state update.
     */
    private fun refreshOverview() {
        launch {
            updateState { copy(loading = true) }
            // Prices are refreshed first so the `currentPrice` reads below see the new values.
            goldPriceRepository.refresh()
            val balance = walletRepository.getBalance()
            // An exception from the config call becomes null, and the code below handles a null
            // config as "not loaded".
            val config = runCatching { configApi.getConfig() }.getOrNull()
            val homeData = (balance as? ApiResult.Success)?.data
            // Keys are the metal codes; a grams string that cannot be parsed becomes 0.0, for
            // example "12.5" gives 12.5 and "abc" gives 0.0.
            val derivedGoldGrams = homeData?.metalDisplayGrams.orEmpty()
                .mapKeys { it.key.code }
                .mapValues { (_, value) ->
                    value.toDoubleOrNull() ?: 0.0
                }
            // A missing or stale price counts as 0.0, so the UI never shows a stale sell price as
            // current.
            val derivedSellPrices = MetalType.entries.associate { metal ->
                metal.key() to (goldPriceRepository.currentPrice(metal)?.takeUnless { it.isStale }?.sellPrice?.fen ?: 0L).toDouble() / 100.0
            }
            // The user recycle adjustment follows the same rule: a stale or missing price gives
            // 0.0, otherwise fen divided by 100.
            val derivedUserRecycleAdjustPrices = MetalType.entries.associate { metal ->
                metal.key() to (
                    goldPriceRepository.currentPrice(metal)?.takeUnless { it.isStale }
                        ?.userRecycleAdjust
                        ?.fen
                        ?: 0L
                    ).toDouble() / 100.0
            }
            val metalConfigs = config?.metalConfigs.orEmpty()
            // Config entries whose metal type does not map to a `MetalType` are dropped from every
            // derived map.
            val derivedFeePerGram = metalConfigs.mapNotNull { item ->
                val metal = item.metalType.toMetalType() ?: return@mapNotNull null
                // A missing or unparseable fee per gram becomes 0.0.
                metal.code to (item.feePerGram?.toDoubleOrNull() ?: 0.0)
            }.toMap()
            val derivedMinimumWithdrawalWeight = metalConfigs.mapNotNull { item ->
                val metal = item.metalType.toMetalType() ?: return@mapNotNull null
                // A missing or unparseable minimum withdrawal weight falls back to 0.01.
                metal.code to (item.minimumWithdrawalWeight?.toDoubleOrNull() ?: 0.01)
            }.toMap()
            val derivedMinimumRecycleWeight = metalConfigs.mapNotNull { item ->
                val metal = item.metalType.toMetalType() ?: return@mapNotNull null
                // The minimum recycle weight uses the same 0.01 fallback.
                metal.code to (item.minirecycleWeight?.toDoubleOrNull() ?: 0.01)
            }.toMap()
            val derivedESignAgreementIds = metalConfigs.mapNotNull { item ->
                val metal = item.metalType.toMetalType() ?: return@mapNotNull null
                // The ID is trimmed before parsing, so " 42 " gives 42; a blank or non-numeric ID
                // drops the metal, and `ensureESign` then lets that metal through without signing.
                val agreementId = item.esignAgreementId?.trim()?.toLongOrNull() ?: return@mapNotNull null
                metal.code to agreementId
            }.toMap()
            // Only an explicit true turns the bars-only rule on; a null config leaves it off.
            val derivedGoldBarOnlyEnabled = config?.plateExchangeGoldBarOnlyEnabled == true
            // Every map is replaced, not merged, so metals missing from this response lose any old
            // values.
            updateState {
                copy(
                    loading = false,
                    balancesByCode = derivedGoldGrams,
                    pricesByKey = derivedSellPrices,
                    recycleBenefitsByKey = derivedUserRecycleAdjustPrices,
                    feePerGramByCode = derivedFeePerGram,
                    minimumWithdrawalByCode = derivedMinimumWithdrawalWeight,
                    minimumRecycleByCode = derivedMinimumRecycleWeight,
                    plateExchangeGoldBarOnlyEnabled = derivedGoldBarOnlyEnabled,
                    plateExchangePolicyLoaded = config != null,
                    eSignAgreementByCode = derivedESignAgreementIds,
                )
            }
            // Error messages are sent after the state update, so the screen shows whatever data
            // did load.
            if (balance !is ApiResult.Success) {
                sendEffect(MaterialOperationsEffect.Message(balance.message("余额加载失败")))
            }
            if (config == null) {
                sendEffect(MaterialOperationsEffect.Message("提货配置加载失败，请刷新后重试"))
            }
        }
    }

    /**
     * Marks every metal as loading and clears old errors before the per-metal requests start.
     */
    private fun refreshInventory() {
        updateState {
            copy(
                inventoryLoadingByCode = MetalType.entries.map { metal -> metal.code }.toSet(),
                inventoryErrorByCode = emptyMap(),
            )
        }
        // Each metal loads in its own coroutine, so one metal failing or being slow does not hold
        // up the others.
        MetalType.entries.forEach { metal ->
            launch {
                when (val result = withdrawRepository.getMaterialInventory(metal.code)) {
                    is ApiResult.Success -> updateState {
                        // A success replaces that metal's item list and clears its loading and
                        // error entries; other metals' entries are left alone.
                        copy(
                            inventoryByCode = inventoryByCode + (
                                metal.code to result.data.map { item ->
                                    GoldBarInventoryItem(
                                        id = item.id,
                                        barType = item.name,
                                        unitWeight = item.unitWeight,
                                        stock = item.stock,
                                        feePerGram = item.feePerGram,
                                    )
                                }
                                ),
                            inventoryLoadingByCode = inventoryLoadingByCode - metal.code,
                            inventoryErrorByCode = inventoryErrorByCode - metal.code,
                        )
                    }
                    else -> updateState {
                        // On failure the metal's earlier inventory stays in place, and only its
                        // loading flag and error message change.
                        copy(
                            inventoryLoadingByCode = inventoryLoadingByCode - metal.code,
                            inventoryErrorByCode = inventoryErrorByCode + (metal.code to result.message("金条库存加载失败，请稍后重试")),
                        )
                    }
                }
            }
        }
    }

    private fun requestTransfer(event: MaterialOperationsEvent.RequestTransfer) {
        launch {
            // The password dialog opens only after the e-sign check passes; on failure
            // `ensureESign` has already sent a message.
            if (!ensureESign(event.metalType)) return@launch
            updateState {
                // The weight is formatted here, so the transfer call later sends exactly the text
                // stored in the pending object.
                copy(
                    pendingTransfer = PendingMaterialTransfer(
                        metalType = event.metalType,
                        weight = formatWeight(event.weight),
                        phone = event.phone,
                        name = event.name,
                    ),
                    showTransferPassword = true,
                )
            }
        }
    }

    private fun confirmTransfer() {
        // Needs a pending transfer, an open password dialog and no submit already running.
        val pending = currentState.pendingTransfer ?: return
        if (!currentState.showTransferPassword || currentState.submitting) return
        // `submitting` is raised at once rather than inside the coroutine, so a second confirm is
        // rejected right away.
        updateState { copy(submitting = true) }
        launch {
            val metalType = pending.metalType.toMetalType()
            val result = if (metalType == null) {
                ApiResult.Error(400, "金属类型无效")
            } else {
                walletRepository.transferMaterial(metalType, pending.weight, pending.phone, pending.name)
            }
            finish(result, "转让成功")
        }
    }

    private fun requestSell(event: MaterialOperationsEvent.RequestSell) {
        if (currentState.submitting) return
        // An event metal code that does not map to a `MetalType` ends the request with no message.
        val metalType = event.metalType.toMetalType() ?: return
        // A missing or stale price sends a "price unavailable" message and returns; `return
        // sendEffect(...)` returns Unit from this function.
        val sellPrice = goldPriceRepository.currentPrice(metalType)
            ?.takeUnless { it.isStale }
            ?.sellPrice
            ?: return sendEffect(MaterialOperationsEffect.Message("当前回收价格不可用，请稍后重试"))
        // A zero or negative price gets the same message, so no sale is made at a price that
        // cannot be used.
        if (sellPrice.fen <= 0L) {
            sendEffect(MaterialOperationsEffect.Message("当前回收价格不可用，请稍后重试"))
            return
        }
        val weightText = formatWeight(event.weight)
        // Uses integer fen arithmetic; if `weightToMilli` gives 2500 for the weight text, then
        // 45000 fen × 2500 / 1000 = 112500 fen, and any remainder below one fen is truncated.
        val expectedAmount = Money.ofFen(sellPrice.fen * weightToMilli(weightText) / 1_000L)
        launch {
            // The e-sign check runs with the event's raw metal code, which is also the key of
            // `eSignAgreementByCode`.
            if (!ensureESign(event.metalType)) return@launch
            updateState {
                copy(
                    pendingSale = PendingMaterialSale(
                        metalType = metalType,
                        weight = weightText,
                        expectedAmount = expectedAmount,
                    ),
                    showSellPassword = true,
                )
            }
        }
    }

    private fun confirmSell(password: String) {
        val pending = currentState.pendingSale ?: return
        // `submitting` is raised before the coroutine, as in `confirmTransfer`, so a second confirm
        // is rejected right away; the expected amount worked out at request time is what gets sent
        // with the password.
        if (currentState.submitting) return
        updateState { copy(submitting = true) }
        launch {
            val result = walletRepository.sellMaterial(
                metalType = pending.metalType,
                weightGrams = pending.weight,
                expectedAmount = pending.expectedAmount,
                payPassword = password,
            )
            finish(result, "出售成功，余额已更新")
        }
    }

    /**
     * Checks identity, config policy, the bars-only rule, fees and e-sign in that order, then
     * fetches bookable dates; each failed check sends its own message and ends the flow.
     */
    private fun reserve(event: MaterialOperationsEvent.Reserve) {
        if (currentState.submitting) return
        // `submitting` is raised before the coroutine, and the `finally` block lowers it on every
        // exit, early returns and exceptions included.
        updateState { copy(submitting = true) }
        launch {
            try {
                if (!ensureReservationIdentity()) return@launch
                // Reservation is refused when config failed to load, because the bars-only policy
                // and fees would be unknown.
                if (!currentState.plateExchangePolicyLoaded) {
                    sendEffect(MaterialOperationsEffect.Message("提货配置加载失败，请刷新后重试"))
                    return@launch
                }
                // When bars-only is on, the chosen weight and bars must pass the completeness
                // check against the cached inventory for that metal.
                if (currentState.plateExchangeGoldBarOnlyEnabled && !isGoldBarOnlySelectionComplete(
                        totalWeight = event.weight,
                        bars = event.bars,
                        inventory = currentState.inventoryByCode[event.metalType].orEmpty(),
                    )
                ) {
                    sendEffect(MaterialOperationsEffect.Message("只能提金条，不能提板料"))
                    return@launch
                }
                // Any exception from the fee calculation becomes a message, so a bad inventory or
                // fee value cannot crash the flow.
                val feeDetails = runCatching {
                    metalExchangeFeeConfirmation(
                        weight = formatWeight(event.weight),
                        plateRate = currentState.feePerGramByCode[event.metalType] ?: 0.0,
                        inventory = currentState.inventoryByCode[event.metalType].orEmpty(),
                        counts = event.bars,
                    )
                }.getOrElse {
                    sendEffect(
                        MaterialOperationsEffect.Message(
                            "工费计算失败，请刷新后重试",
                        ),
                    )
                    return@launch
                }
                if (!ensureESign(event.metalType)) return@launch
                // Old dates and any old pending reservation are cleared before the new request, so
                // a failure leaves none of them behind.
                updateState {
                    copy(
                        availableReservationDates = emptyList(),
                        pendingReservation = null,
                    )
                }
                // Dates are requested with the raw event weight, while the fee details above used
                // the formatted weight.
                when (val result = withdrawRepository.getAvailableReservationDates(event.metalType, event.weight)) {
                    is ApiResult.Success -> updateState {
                        // Duplicate dates are removed. The pending reservation keeps a copy of the
                        // bars map and the fee details from this call, so `confirmReservation`
                        // sends exactly what was checked here.
                        copy(
                            submitting = false,
                            availableReservationDates = result.data.distinct(),
                            pendingReservation = PendingMaterialReservation(
                                metalType = event.metalType,
                                weight = event.weight,
                                remark = event.remark,
                                bars = event.bars.toMap(),
                                expectedFeeDetails = feeDetails,
                            ),
                        )
                    }
                    else -> {
                        updateState { copy(submitting = false) }
                        sendEffect(MaterialOperationsEffect.Message(result.message("获取可预约日期失败")))
                    }
                }
            } finally {
                updateState { copy(submitting = false) }
            }
        }
    }

    private fun confirmReservation(date: String) {
        val pending = currentState.pendingReservation ?: return
        if (currentState.submitting) return
        // Only dates returned by the last `reserve` call can be confirmed.
        if (date !in currentState.availableReservationDates) {
            sendEffect(MaterialOperationsEffect.Message("该日期不可预约"))
            return
        }
        updateState { copy(submitting = true) }
        launch {
            // Identity is checked again at confirm time; if it fails, the whole pending
            // reservation is dropped and the user has to start over.
            if (!ensureReservationIdentity()) {
                updateState {
                    copy(
                        submitting = false,
                        availableReservationDates = emptyList(),
                        pendingReservation = null,
                    )
                }
                return@launch
            }
            val result = withdrawRepository.createMaterialReservation(
                metalType = pending.metalType,
                reservationDate = date,
                reservedWeight = formatWeight(pending.weight),
                remark = pending.remark,
                bars = pending.bars,
                expectedFeeDetails = pending.expectedFeeDetails,
            )
            // The success message includes the confirmed date.
            finish(result, "预约成功，预约日期：$date")
        }
    }

    private suspend fun ensureReservationIdentity(): Boolean {
        // Returns true only for a verified identity; the other outcomes send either the real-name
        // effect or the service's message, then return false.
        when (val identity = userRepository.checkSubmissionIdentity()) {
            SubmissionIdentity.Verified -> Unit
            SubmissionIdentity.Required -> {
                sendEffect(MaterialOperationsEffect.RequireRealName)
                return false
            }
            is SubmissionIdentity.Unavailable -> {
                sendEffect(MaterialOperationsEffect.Message(identity.message))
                return false
            }
        }

        return true
    }

    private suspend fun ensureESign(metalType: Int): Boolean {
        // Metals without a configured e-sign agreement need no signature.
        val agreementId = currentState.eSignAgreementByCode[metalType] ?: return true
        return when (val status = eSignRepository.hasCompleted(agreementId)) {
            is ApiResult.Success -> if (status.data) {
                true
            } else {
                // An unsigned agreement starts signing, and the function still returns false, so
                // the user must finish signing and then repeat the action.
                when (val start = eSignRepository.start(agreementId)) {
                    is ApiResult.Success -> {
                        sendEffect(MaterialOperationsEffect.Message("已发送签署短信，请完成电子签约后重试"))
                        false
                    }
                    else -> {
                        sendEffect(MaterialOperationsEffect.Message(start.message("发起电子签约失败")))
                        false
                    }
                }
            }
            else -> {
                // A failed status call blocks the action and sends the error message or the
                // fallback.
                sendEffect(MaterialOperationsEffect.Message(status.message("签署状态校验失败")))
                false
            }
        }
    }

    /**
     * Shared end step for transfer, sale and reservation submits.
     */
    private suspend fun finish(result: ApiResult<Unit>, success: String) {
        // `submitting` is lowered before the result is checked, so a failed submit can be retried.
        updateState { copy(submitting = false) }
        when (result) {
            is ApiResult.Success -> {
                // Every pending flow is cleared, not only the one that just finished, and the
                // dialogs close.
                updateState {
                    copy(
                        pendingTransfer = null,
                        showTransferPassword = false,
                        pendingSale = null,
                        showSellPassword = false,
                        availableReservationDates = emptyList(),
                        pendingReservation = null,
                    )
                }
                sendEffect(MaterialOperationsEffect.Completed(success))
                // After a success, balances and inventory are reloaded so the screen shows the new
                // holdings.
                refresh()
            }
            else -> sendEffect(MaterialOperationsEffect.Message(result.message("操作失败，请重试")))
        }
    }

}
