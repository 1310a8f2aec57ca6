/*
 * Drives the custom-factory product detail screen as an MVI view model. UI events enter
 * handleEvent, which either copies the immutable state or starts coroutines that call the product,
 * settings and wallet repositories and the material top-up coordinator. Loading fills in the
 * detail and the default selections. Submitting runs in a fixed order: requestSubmit validates and
 * opens the confirmation while it checks the metal balance, then ConfirmSubmit validates again,
 * rechecks the balance, and either creates the order or prepares a material top-up. The flags
 * submitting, checkingMaterial, isToppingUp, showConfirmation and topUpConfirmation act as shared
 * locks that each step reads to block re-entry and form edits.
 */
package com.garderex.userapp.feature.customfactory

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.dto.CustomFactoryCreateOrderRequest
import com.garderex.userapp.domain.model.CustomFactoryFormItem
import com.garderex.userapp.domain.model.CustomFactoryProductDetail
import com.garderex.userapp.domain.repository.CustomFactoryRepository
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.WalletRepository
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCoordinator
import com.garderex.userapp.feature.materialtopup.MaterialTopUpPrepareResult
import com.garderex.userapp.feature.materialtopup.MaterialTopUpRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpSubmitResult
import com.garderex.userapp.feature.materialtopup.queryMetalAccountBalanceText
import kotlin.text.Regex

/**
 * productId must be positive or load reports an error. settingsRepository and walletRepository may
 * be null. When no coordinator is passed in, the default one is built from the same
 * walletRepository.
 */
class CustomFactoryDetailViewModel(
    val productId: Long,
    private val repository: CustomFactoryRepository,
    private val settingsRepository: SettingsRepository? = null,
    private val imagePicker: ImagePicker = ImagePicker(),
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val walletRepository: WalletRepository? = null,
    private val materialTopUpCoordinator: MaterialTopUpCoordinator,
) : MviViewModel<CustomFactoryDetailState, CustomFactoryDetailEvent, CustomFactoryDetailEffect>(
    CustomFactoryDetailState(),
    dispatchers
) {
    override fun handleEvent(event: CustomFactoryDetailEvent) {
        // Form edits are ignored while a confirmation, submission or top-up is in progress
        if (
            currentState.showConfirmation ||
            currentState.topUpConfirmation != null ||
            currentState.submitting ||
            currentState.checkingMaterial ||
            currentState.isToppingUp
        ) {
            // Only form-editing events are dropped here. Load, the agreement events, the confirm
            // and dismiss events and the balance events still get through, so the open dialogs can
            // be confirmed or closed.
            when (event) {
                is CustomFactoryDetailEvent.SelectProcess,
                is CustomFactoryDetailEvent.SelectWeightConfig,
                is CustomFactoryDetailEvent.ChangeWeight,
                is CustomFactoryDetailEvent.ChangeQuantity,
                is CustomFactoryDetailEvent.ChangeFormValue,
                is CustomFactoryDetailEvent.PickFormImage,
                is CustomFactoryDetailEvent.ChangeRemark,
                CustomFactoryDetailEvent.ToggleAgreement -> return
                else -> Unit
            }
        }
        when (event) {
            CustomFactoryDetailEvent.Load -> load()
            is CustomFactoryDetailEvent.SelectProcess -> {
                // Each edit removes the matching validation error so a stale message disappears as
                // soon as the user changes that field. Choosing a weight config and typing a
                // weight both clear the same WEIGHT_KEY.
                updateState { it.copy(selectedProcessId = event.id, validationErrors = it.validationErrors - PROCESS_KEY) }
            }
            is CustomFactoryDetailEvent.SelectWeightConfig -> {
                updateState { it.copy(selectedWeightConfigId = event.id, validationErrors = it.validationErrors - WEIGHT_KEY) }
            }
            is CustomFactoryDetailEvent.ChangeWeight -> {
                updateState { it.copy(weightInput = event.value, validationErrors = it.validationErrors - WEIGHT_KEY) }
            }
            is CustomFactoryDetailEvent.ChangeFormValue -> {
                // formValues is keyed by form item id, so a new value overwrites the previous one.
                // Its error key is built by formKey, e.g. id 42 gives "form_42".
                updateState { s ->
                    s.copy(
                        formValues = s.formValues + (event.id to event.value),
                        validationErrors = s.validationErrors - formKey(event.id)
                    )
                }
            }
            is CustomFactoryDetailEvent.PickFormImage -> pickFormImage(event.id)
            is CustomFactoryDetailEvent.ChangeRemark -> updateState { it.copy(remark = event.value) }
            is CustomFactoryDetailEvent.ChangeQuantity -> updateState { it.copy(quantity = event.value.coerceIn(1, 100)) }
            CustomFactoryDetailEvent.ToggleAgreement -> updateState { it.copy(agreed = !it.agreed) }
            CustomFactoryDetailEvent.ShowAgreement -> showAgreement()
            CustomFactoryDetailEvent.ShowAntiFraudAgreement -> showAntiFraudAgreement()
            // Closes both agreement sheets without touching agreed. Only ConfirmAgreement or
            // ToggleAgreement change it.
            CustomFactoryDetailEvent.DismissAgreement -> updateState { it.copy(showAgreement = false, showAntiFraudAgreement = false) }
            // Sets agreed to true rather than toggling it, whichever sheet was open.
            CustomFactoryDetailEvent.ConfirmAgreement -> updateState { it.copy(agreed = true, showAgreement = false, showAntiFraudAgreement = false) }
            CustomFactoryDetailEvent.RequestSubmit -> requestSubmit()
            CustomFactoryDetailEvent.DismissConfirmation -> {
                // The confirmation stays open while an order request or balance check is running,
                // so their results never arrive after the dialog has closed.
                if (!currentState.submitting && !currentState.checkingMaterial) updateState { it.copy(showConfirmation = false) }
            }
            CustomFactoryDetailEvent.ConfirmSubmit -> submitOrder()
            CustomFactoryDetailEvent.ConfirmMaterialTopUp -> confirmMaterialTopUp()
            CustomFactoryDetailEvent.DismissMaterialTopUp -> {
                if (!currentState.isToppingUp) {
                    // Cancelling the top-up returns to the order confirmation and queries the
                    // balance again, so materialInsufficient reflects the account as it is now.
                    updateState { it.copy(showConfirmation = true, topUpConfirmation = null) }
                    refreshMaterialBalance()
                }
            }
            // Rechecks the balance when the user comes back from another flow, such as the
            // material payment opened after a successful top-up.
            CustomFactoryDetailEvent.MaterialBalanceReturned -> refreshMaterialBalance()
        }
    }

    private fun pickFormImage(id: Long) {
        // One upload per form item at a time. Further picks for the same id are ignored until the
        // current upload finishes.
        if (id in currentState.uploadingFormIds) return
        launch {
            // If the picker returns null, nothing changes. The id is marked as uploading only
            // after an image has actually been chosen.
            val image = imagePicker.pickImage() ?: return@launch
            updateState { it.copy(uploadingFormIds = it.uploadingFormIds + id) }
            // Every branch removes the id from uploadingFormIds so the item can never stay locked.
            // On success the repository's returned string becomes that item's form value and
            // clears its error.
            when (val result = repository.uploadFormImage(image)) {
                is ApiResult.Success -> updateState {
                    it.copy(
                        formValues = it.formValues + (id to result.data),
                        uploadingFormIds = it.uploadingFormIds - id,
                        validationErrors = it.validationErrors - formKey(id)
                    )
                }
                is ApiResult.Error -> {
                    updateState { it.copy(uploadingFormIds = it.uploadingFormIds - id) }
                    sendEffect(CustomFactoryDetailEffect.ShowError(result.message))
                }
                else -> {
                    updateState { it.copy(uploadingFormIds = it.uploadingFormIds - id) }
                    // Results that are neither Success nor Error get a generic "upload failed,
                    // please retry" message.
                    sendEffect(CustomFactoryDetailEffect.ShowError("图片上传失败，请重试"))
                }
            }
        }
    }

    private fun load() {
        // A non-positive id goes straight to the error state without any request.
        if (productId <= 0L) return onError("商品ID无效")
        // Load runs only once. It is ignored while a load is in flight or after a detail has
        // arrived, so repeated Load events never refetch.
        if (currentState.loading || currentState.detail != null) return
        updateState { it.copy(loading = true, error = null) }
        launch(dispatchers.io) {
            when (val result = repository.getProductDetail(productId)) {
                is ApiResult.Success -> applyDetail(result.data)
                is ApiResult.Error -> onError(result.message)
                is ApiResult.NetworkError -> onError("定制商品详情加载失败，请检查网络")
                else -> onError("定制商品详情加载失败，请稍后重试")
            }
        }
        // The agreements are fetched at the same time as the detail rather than after it.
        prefetchAgreements()
    }

    /**
     * Resets the selections for the new detail. The first process is preselected. The first weight
     * config is preselected unless weights are typed, in which case the id is 0L. Every form item
     * starts as an empty string, which replaces any earlier entries.
     */
    private fun applyDetail(detail: CustomFactoryProductDetail) {
        updateState {
            it.copy(
                loading = false,
                detail = detail,
                selectedProcessId = detail.processList.firstOrNull()?.id ?: 0L,
                selectedWeightConfigId = if (detail.weightInputType) 0L else detail.goldWeightConfigList.firstOrNull()?.id ?: 0L,
                formValues = detail.formItemList.associate { item -> item.id to "" },
                error = null
            )
        }
    }

    /**
     * The three agreements are fetched one after another. Any non-Success result becomes an empty
     * string, and agreementLoading is cleared whatever the outcome. Without a settings repository
     * the function returns at once.
     */
    private fun prefetchAgreements() {
        val repository = settingsRepository ?: return
        launch(dispatchers.io) {
            val agreementHtml = (repository.getAgreement("cloudProcAgree") as? ApiResult.Success)?.data?.content.orEmpty()
            val orderConfirmProtocolHtml = (repository.getAgreement("custom_factory_order_confirm_agreement") as? ApiResult.Success)?.data?.content.orEmpty()
            val antiFraudHtml = (repository.getAgreement("anti_fraud") as? ApiResult.Success)?.data?.content.orEmpty()
            updateState {
                it.copy(
                    agreementLoading = false,
                    agreementHtml = agreementHtml,
                    antiFraudHtml = antiFraudHtml,
                    confirmationAgreementHtml = orderConfirmProtocolHtml
                )
            }
        }
    }

    /**
     * agreementLoading turns on only when there is no text yet and a repository exists to fetch
     * it, so the spinner cannot stick when nothing can load.
     */
    private fun showAgreement() {
        updateState {
            it.copy(
                showAgreement = true,
                agreementLoading = it.agreementHtml.isBlank() && settingsRepository != null
            )
        }
        // A blank agreement triggers a new prefetch, which refetches all three documents.
        if (currentState.agreementHtml.isBlank()) prefetchAgreements()
    }

    private fun showAntiFraudAgreement() {
        updateState {
            it.copy(
                showAntiFraudAgreement = true,
                agreementLoading = it.antiFraudHtml.isBlank() && settingsRepository != null
            )
        }
        if (currentState.antiFraudHtml.isBlank()) prefetchAgreements()
    }

    private fun requestSubmit() {
        // Ignored while a submit, check or top-up is running, or while either confirmation dialog
        // is already open.
        if (currentState.submitting || currentState.checkingMaterial || currentState.showConfirmation || currentState.topUpConfirmation != null || currentState.isToppingUp) return
        // Takes one snapshot of the state so that validation and the agreement check both read the
        // same values.
        val currentState = currentState
        val detail = currentState.detail ?: return
        val errors = validate(detail, currentState)
        if (errors.isNotEmpty()) {
            updateState { it.copy(validationErrors = errors) }
            // mutableMapOf keeps insertion order, so the message shown follows validate's order:
            // weight, then process, then form items in list order.
            sendEffect(CustomFactoryDetailEffect.ShowError(errors.values.first()))
            return
        }
        // The agreement is checked only after the fields pass, so field errors always show first.
        if (!currentState.agreed) {
            sendEffect(CustomFactoryDetailEffect.ShowError("请先同意云加工协议和反诈安全协议"))
            return
        }
        // materialInsufficient is reset to null, meaning unknown, until refreshMaterialBalance
        // reports a result.
        updateState {
            it.copy(
                showConfirmation = true,
                validationErrors = emptyMap(),
                materialInsufficient = null
            )
        }
        refreshMaterialBalance()
    }

    private fun submitOrder() {
        val currentState = currentState
        val detail = currentState.detail ?: return
        // A submit starts only from an open confirmation, and never while another submit or
        // balance check is running.
        if (currentState.submitting || currentState.checkingMaterial || !currentState.showConfirmation) return
        val errors = validate(detail, currentState)
        // Validation runs again on the snapshot. If it fails, the dialog closes and the errors
        // return to the form. When only the agreement is missing, the agreement message is shown.
        if (errors.isNotEmpty() || !currentState.agreed) {
            updateState { it.copy(showConfirmation = false, validationErrors = errors) }
            sendEffect(CustomFactoryDetailEffect.ShowError(errors.values.firstOrNull() ?: "请先同意云加工协议和反诈安全协议"))
            return
        }
        // submitting is set before launching, so a repeated ConfirmSubmit stops at the guard
        // above.
        updateState { it.copy(submitting = true) }
        launch(dispatchers.io) {
            val material = materialRequest(currentState) ?: return@launch submitError("商品用料信息异常，请重新选择")
            // A null result means the balance query failed and has already been reported. Only
            // submitting is released, and the confirmation stays open for a retry.
            val hasEnough = checkMaterialBalance(material) ?: run {
                updateState { it.copy(submitting = false) }
                return@launch
            }
            // When the balance is enough, the order is created. Every outcome clears submitting,
            // and success closes the dialog and emits OrderCreated.
            if (hasEnough) {
                when (val result = repository.createOrder(buildRequest(detail, currentState))) {
                    is ApiResult.Success -> {
                        updateState { it.copy(showConfirmation = false, submitting = false) }
                        sendEffect(CustomFactoryDetailEffect.OrderCreated(result.data))
                    }
                    is ApiResult.Error -> submitError(result.message)
                    is ApiResult.NetworkError -> submitError("订单创建失败，请检查网络")
                    else -> submitError("订单创建失败，请稍后重试")
                }
                return@launch
            }
            // When the balance is short, the coordinator decides what happens. Ready swaps the
            // order confirmation for the top-up confirmation.
            val prepared = materialTopUpCoordinator.prepare(material)
            when (prepared) {
                is MaterialTopUpPrepareResult.Ready -> {
                    updateState {
                        it.copy(
                            showConfirmation = false,
                            submitting = false,
                            topUpConfirmation = prepared.confirmation
                        )
                    }
                }
                is MaterialTopUpPrepareResult.Blocked -> {
                    // submitting is cleared first because refreshMaterialBalance returns early
                    // while it is set.
                    updateState { it.copy(submitting = false) }
                    sendEffect(CustomFactoryDetailEffect.ShowError(prepared.message))
                    if (prepared.requiresRealName) {
                        sendEffect(CustomFactoryDetailEffect.NavigateToRealName)
                    }
                    refreshMaterialBalance()
                }
            }
        }
    }

    /**
     * Any exception while building the request, including requireNotNull on a missing detail,
     * becomes null.
     */
    private fun materialRequest(state: CustomFactoryDetailState): MaterialTopUpRequest? =
        runCatching { customFactoryMaterialRequest(requireNotNull(state.detail), state) }.getOrNull()

    private fun refreshMaterialBalance() {
        // Skips when a check, submit or top-up is already running, so balance queries never
        // overlap.
        if (currentState.checkingMaterial || currentState.submitting || currentState.isToppingUp) return
        val request = materialRequest(currentState)
        if (request == null) {
            updateState { it.copy(materialInsufficient = null) }
            sendEffect(CustomFactoryDetailEffect.ShowError("商品用料信息异常，请重新选择"))
            return
        }
        updateState { it.copy(checkingMaterial = true, materialInsufficient = null) }
        // checkingMaterial is cleared after the query whatever it returned. The result is ignored
        // here because checkMaterialBalance has already written materialInsufficient.
        launch(dispatchers.io) {
            checkMaterialBalance(request)
            updateState { it.copy(checkingMaterial = false) }
        }
    }

    /**
     * Returns three values: true when the balance is enough, false when it is short, and null when
     * the query failed. It stores !hasEnough or null into materialInsufficient to match.
     */
    private suspend fun checkMaterialBalance(material: MaterialTopUpRequest): Boolean? {
        return when (val result = queryMetalAccountBalanceText(walletRepository, material.metalType)) {
            is ApiResult.Success -> customFactoryHasEnoughMaterial(material, result.data).also { hasEnough ->
                updateState { it.copy(materialInsufficient = !hasEnough) }
            }
            else -> {
                updateState { it.copy(materialInsufficient = null) }
                // Failures that are not ApiResult.Error carry no message of their own, so a
                // generic "balance query failed" text is shown.
                val message = (result as? ApiResult.Error)?.message ?: "余料查询失败，请稍后重试"
                sendEffect(CustomFactoryDetailEffect.ShowError(message))
                null
            }
        }
    }

    /**
     * Works only while a top-up confirmation is showing. isToppingUp blocks a second submit and
     * also blocks form edits and dismissal.
     */
    private fun confirmMaterialTopUp() {
        val confirmation = currentState.topUpConfirmation ?: return
        if (currentState.isToppingUp) return
        updateState { it.copy(isToppingUp = true) }
        launch(dispatchers.io) {
            when (val result = materialTopUpCoordinator.submit(confirmation)) {
                is MaterialTopUpSubmitResult.Success -> {
                    // On success the screen goes back to the order confirmation and navigates to
                    // payment. MaterialBalanceReturned later rechecks the balance.
                    updateState { it.copy(showConfirmation = true, topUpConfirmation = null, isToppingUp = false) }
                    sendEffect(CustomFactoryDetailEffect.NavigateToMaterialPayment(result.checkout))
                }
                is MaterialTopUpSubmitResult.Failure -> {
                    // On failure the top-up dialog stays open so the user can retry.
                    updateState { it.copy(isToppingUp = false) }
                    sendEffect(CustomFactoryDetailEffect.ShowError(result.message))
                }
            }
        }
    }

    /**
     * Expects state that has already passed validate. first throws if the selected process is not
     * in the list.
     */
    private fun buildRequest(
        detail: CustomFactoryProductDetail,
        state: CustomFactoryDetailState
    ): CustomFactoryCreateOrderRequest {
        val process = detail.processList.first { it.id == state.selectedProcessId }
        val config = detail.goldWeightConfigList.find { it.id == state.selectedWeightConfigId }
        // The weight comes from the typed input or from the chosen config. When no config matches,
        // the material fee is 0.0.
        val weight = if (detail.weightInputType) state.weightInput.toDouble() else config?.weight?.toDoubleOrNull() ?: 0.0
        val material = config?.baseFeePerGramYuan?.toDoubleOrNull() ?: 0.0
        val processFee = process.feePerGramYuan.toDoubleOrNull() ?: 0.0
        // Builds a summary joined by "；" with a trailing "；". For example, process A with a typed
        // weight of 5 gives "工艺：A；金重：5g；". Only non-blank input, upload and image values are
        // appended, each followed by its unit.
        val sourceInfo = buildList {
            add("工艺：${process.name}")
            add("金重：${if (detail.weightInputType) "${state.weightInput}g" else "${config?.specificationName ?: ""}（${config?.weight ?: ""}g）"}")
            detail.formItemList.forEach { item ->
                val value = state.formValues[item.id].orEmpty()
                if (value.isNotBlank() && item.formType in setOf("input", "upload", "image")) add("${item.title}：$value${item.unit}")
            }
        }.joinToString("；", postfix = "；")
        // The summary goes out as the process text; quantity is forced to 1 when quantity
        // selection is disabled.
        return CustomFactoryCreateOrderRequest(
            categoryId = detail.categoryId,
            process = sourceInfo,
            processFeePerGram = processFee,
            weightBaseFeePerGram = material,
            productId = detail.id,
            quantity = if (detail.enableQuantitySelection) state.quantity else 1,
            remark = state.remark.trim(),
            weight = weight,
            goldWeightConfigId = config?.id
        )
    }

    private fun validate(detail: CustomFactoryProductDetail, state: CustomFactoryDetailState): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        // For typed weights, "5.123" fails the decimal rule and ".5" does too. Bounds that cannot
        // be parsed fall back to 0.0 and Double.MAX_VALUE.
        if (detail.weightInputType) {
            val value = state.weightInput
            val number = value.toDoubleOrNull()
            when {
                value.isBlank() -> errors[WEIGHT_KEY] = "请输入金重"
                !DECIMAL_INPUT.matches(value) -> errors[WEIGHT_KEY] = "金重最多保留2位小数"
                number == null -> errors[WEIGHT_KEY] = "请输入有效金重"
                number < (detail.minWeight.toDoubleOrNull() ?: 0.0) || number > (detail.maxWeight.toDoubleOrNull() ?: Double.MAX_VALUE) ->
                    errors[WEIGHT_KEY] = "金重需在${detail.minWeight}-${detail.maxWeight}g之间"
            }
        } else if (detail.goldWeightConfigList.none { it.id == state.selectedWeightConfigId }) {
            errors[WEIGHT_KEY] = "请选择金重"
        }
        if (detail.processList.none { it.id == state.selectedProcessId }) {
            errors[PROCESS_KEY] = "请选择工艺"
        }
        // Only input, upload and image items are validated. Items of any other form type are never
        // checked.
        detail.formItemList.filter { it.formType in setOf("input", "upload", "image") }.forEach { item ->
            val value = state.formValues[item.id].orEmpty()
            validateFormItem(item, value)?.let { errors[formKey(item.id)] = it }
        }
        return errors
    }

    private fun validateFormItem(item: CustomFactoryFormItem, value: String): String? {
        // Upload and image items can only fail the required rule.
        if (item.formType in setOf("upload", "image")) {
            return if (item.validationRule == "requiredFields" && value.isBlank()) "请上传${item.title}" else null
        }
        if (item.validationRule == "requiredFields" && value.isBlank()) return "请输入${item.title}"
        // For range rules, a blank or non-numeric value counts as missing, and unparsable bounds
        // become infinite. For example, min "1", max "10" and value "12" yield
        // "<title>需在1-10<unit>".
        if (item.validationRule == "rangeLimits") {
            val number = value.toDoubleOrNull() ?: return "请输入${item.title}"
            val min = item.minValue.toDoubleOrNull() ?: Double.NEGATIVE_INFINITY
            val max = item.maxValue.toDoubleOrNull() ?: Double.POSITIVE_INFINITY
            if (number < min || number > max) return "${item.title}需在${item.minValue}-${item.maxValue}${item.unit}"
        }
        // The number format check runs last, so required and range messages take priority over it.
        if (item.inputType == "number" && value.isNotBlank() && value.toDoubleOrNull() == null) {
            return "${item.title}需为有效数字"
        }
        return null
    }

    /**
     * Releases only submitting and leaves the confirmation open.
     */
    private fun submitError(message: String) {
        updateState { it.copy(submitting = false) }
        sendEffect(CustomFactoryDetailEffect.ShowError(message))
    }

    /**
     * Ends loading and stores the message in error, so the screen can show a failed load.
     */
    private fun onError(message: String) {
        updateState { it.copy(loading = false, error = message) }
        sendEffect(CustomFactoryDetailEffect.ShowError(message))
    }

    private companion object {
        const val PROCESS_KEY = "process"
        const val WEIGHT_KEY = "weight"
        /**
         * Matches one or more digits, optionally followed by a point and one or two digits, e.g.
         * "12" and "12.50".
         */
        val DECIMAL_INPUT = Regex("""^\d+(\.\d{1,2})?$""")
        fun formKey(id: Long) = "form_$id"
    }
}
