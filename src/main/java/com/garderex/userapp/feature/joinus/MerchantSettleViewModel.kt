/*
 * Runs a merchant settlement application form. When the view model is created, it loads the user's
 * profile. If real-name verification passed, it also loads any existing merchant record and, when
 * needed, the merchant categories. Every UI event goes through handleEvent to a private handler
 * that replaces the immutable state through updateState and sends one-shot toast or submit-success
 * effects. The flags loading, canEdit, submitting, uploadingSlot and countdown gate one another,
 * so a reload, an upload, a code request and a submit cannot overlap in ways the form does not
 * expect.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.domain.repository.JoinUsRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class MerchantSettleViewModel(
    private val repository: JoinUsRepository,
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository,
    private val imagePicker: ImagePicker,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<MerchantSettleState, MerchantSettleEvent, MerchantSettleEffect>(MerchantSettleState(), dispatchers) {

    /**
     * Holds the running load coroutine so that a repeated Load event is ignored instead of
     * starting a second concurrent load.
     */
    private var loadJob: Job? = null

    /**
     * Holds the running code request so that a repeated SendCode event is ignored while the
     * request is still pending.
     */
    private var sendCodeJob: Job? = null

    init {
        // Loading goes through the normal event path, so the first state the UI sees already has a
        // load in progress.
        sendEvent(MerchantSettleEvent.Load)
    }

    override fun handleEvent(event: MerchantSettleEvent) {
        when (event) {
            MerchantSettleEvent.Load -> load()
            MerchantSettleEvent.EditAgain -> {
                // Editing is unlocked again only after a finished, error-free load for a verified
                // user whose existing record has status 2 and an id. The code field is cleared
                // because the verification code is never restored from the record, so a fresh one
                // must be requested.
                if (!currentState.loading && currentState.loadError == null && currentState.realNameVerified &&
                    currentState.record.hasRecord && currentState.record.merchantStatus == 2 && currentState.record.id != null
                ) {
                    updateState { it.copy(editing = true, code = "") }
                }
            }
            is MerchantSettleEvent.SelectType -> if (currentState.canEdit && !currentState.record.hasRecord && event.type in 0..1) updateState { it.copy(merchantType = event.type) }
            is MerchantSettleEvent.NameChanged -> updateState { it.copy(name = event.v) }
            is MerchantSettleEvent.PhoneChanged -> updateState { it.copy(phone = event.v) }
            is MerchantSettleEvent.CodeChanged -> updateState { it.copy(code = event.v) }
            is MerchantSettleEvent.IdNumberChanged -> updateState { it.copy(idNumber = event.v) }
            is MerchantSettleEvent.LicenseCodeChanged -> updateState { it.copy(licenseCode = event.v) }
            is MerchantSettleEvent.BankCardChanged -> updateState { it.copy(bankCard = event.v) }
            is MerchantSettleEvent.BankNameChanged -> updateState { it.copy(bankName = event.v) }
            is MerchantSettleEvent.BankCodeChanged -> updateState { it.copy(bankCode = event.v) }
            is MerchantSettleEvent.RemarkChanged -> updateState { it.copy(remark = event.v) }
            MerchantSettleEvent.SendCode -> sendCode()
            is MerchantSettleEvent.PickImage -> pickImage(event.slot)
            is MerchantSettleEvent.ToggleCategory -> toggleCategory(event.id)
            MerchantSettleEvent.Submit -> submit()
        }
    }

    private fun load() {
        // A reload is refused during submit because load resets canEdit and overwrites every form
        // field from the server record.
        if (loadJob?.isActive == true) return
        if (currentState.submitting) return
        // canEdit is forced off while loading so the form stays locked. The final step of load is
        // the only place that turns it back on.
        updateState { it.copy(loading = true, loadError = null, editing = false) }
        loadJob = launch {
            val profile = userRepository.getProfile()
            if (profile !is ApiResult.Success) {
                // The record and categories are not fetched when the profile fails, and loadError
                // blocks EditAgain until a later Load succeeds.
                updateState { it.copy(loading = false, loadError = "用户信息加载失败，请重试") }
                return@launch
            }
            val verified = profile.data.realNameStatus == VerifyStatus.VERIFIED
            updateState { it.copy(realNameVerified = verified) }
            // An unverified user ends with loading off, no loadError and canEdit still false, so
            // the form stays locked and the record is never requested.
            if (!verified) {
                updateState { it.copy(loading = false) }
                return@launch
            }

            val record = repository.getMerchantRecord()
            if (record !is ApiResult.Success) {
                // A server Error shows its own message. Any other failure result falls back to the
                // fixed text.
                updateState { it.copy(loading = false, loadError = (record as? ApiResult.Error)?.message ?: "申请状态加载失败，请重试") }
                return@launch
            }
            // All form fields are prefilled from the record, and the verification code is blanked.
            updateState {
                it.copy(
                    record = record.data,
                    merchantType = record.data.merchantType,
                    name = record.data.merchantName,
                    phone = record.data.merchantPhone,
                    code = "",
                    idNumber = record.data.cardId,
                    licenseCode = record.data.merchantLicenseCode,
                    bankCard = record.data.bankCardNumber,
                    bankName = record.data.bankCardBank,
                    bankCode = record.data.bankCode,
                    remark = record.data.merchantRemark,
                    idFrontUrl = record.data.idCardFront,
                    idBackUrl = record.data.idCardBack,
                    licenseUrl = record.data.merchantLicenseImg,
                    selectedCategoryIds = record.data.categoryIds,
                )
            }

            // Categories are fetched only when there is no record or the record has status 2,
            // which are the cases where the form can be edited. Otherwise the category list is
            // left unchanged.
            if (!record.data.hasRecord || record.data.merchantStatus == 2) {
                val categories = repository.getMerchantCategory()
                if (categories !is ApiResult.Success) {
                    updateState { it.copy(loading = false, loadError = "商家类目加载失败，请重试") }
                    return@launch
                }
                updateState { it.copy(categories = categories.data) }
            }
            // Only a user with no record gets an editable form right away. A status 2 record stays
            // read-only until EditAgain.
            updateState { it.copy(loading = false, editing = !record.data.hasRecord) }
        }
    }

    /**
     * The phone must be 11 digits, start with 1 and have 3 to 9 as the second digit. For example,
     * 13812345678 passes, while 12812345678 and 1381234567 fail.
     */
    private fun phoneValid(): Boolean = currentState.phone.matches(Regex("^1[3-9]\\d{9}$"))

    private fun sendCode() {
        // A running countdown blocks a resend until it reaches zero.
        if (!currentState.canEdit || currentState.submitting || currentState.countdown > 0) return
        if (sendCodeJob?.isActive == true) return
        if (!phoneValid()) {
            sendEffect(MerchantSettleEffect.ShowToast("请输入11位手机号码"))
            return
        }
        sendCodeJob = launch {
            val result = authRepository.sendCode(currentState.phone)
            when (result) {
                is ApiResult.Success -> {
                    sendEffect(MerchantSettleEffect.ShowToast("验证码已发送"))
                    // The countdown starts only after a successful send, so a failed request can
                    // be retried at once.
                    startCountdown()
                }
                is ApiResult.Error -> sendEffect(MerchantSettleEffect.ShowToast(result.message))
                is ApiResult.NetworkError -> sendEffect(MerchantSettleEffect.ShowToast("发送失败，请稍后重试"))
                else -> Unit
            }
        }
    }

    /**
     * Counts from 60 down to 0, waiting one second per step, so it takes about 60 seconds. The
     * loop rereads currentState on each pass. Because sendCode refuses while countdown is above
     * zero, two countdowns cannot run together.
     */
    private fun startCountdown() {
        updateState { it.copy(countdown = 60) }
        launch {
            while (currentState.countdown > 0) {
                delay(1_000)
                updateState { it.copy(countdown = it.countdown - 1) }
            }
        }
    }

    private fun pickImage(slot: MerchantImageSlot) {
        // A non-null uploadingSlot means an upload is in flight, so only one image across all
        // slots can be uploading at a time.
        if (!currentState.canEdit || currentState.submitting || currentState.uploadingSlot != null) return
        launch {
            // If the picker is cancelled, nothing changes and uploadingSlot is never set.
            val image = imagePicker.pickImage() ?: return@launch
            // The slot is marked only after an image is chosen, so the busy state covers just the
            // upload itself.
            updateState { it.copy(uploadingSlot = slot) }
            val uploaded = repository.uploadMerchantImage(image.bytes, image.fileName, image.mimeType)
            if (uploaded is ApiResult.Success) {
                updateState {
                    // The returned URL is stored in the matching slot, and the busy marker is
                    // cleared in the same copy.
                    when (slot) {
                        MerchantImageSlot.ID_FRONT -> it.copy(idFrontUrl = uploaded.data, uploadingSlot = null)
                        MerchantImageSlot.ID_BACK -> it.copy(idBackUrl = uploaded.data, uploadingSlot = null)
                        MerchantImageSlot.LICENSE -> it.copy(licenseUrl = uploaded.data, uploadingSlot = null)
                    }
                }
            } else {
                // On failure the slot keeps its previous URL, and only the busy marker is cleared.
                updateState { it.copy(uploadingSlot = null) }
                sendEffect(MerchantSettleEffect.ShowToast("上传失败"))
            }
        }
    }

    /**
     * Toggles membership of a category id. For example, with {3, 5} selected, toggling 5 gives
     * {3}, and toggling 7 gives {3, 5, 7}.
     */
    private fun toggleCategory(id: Long) =
        updateState { it.copy(selectedCategoryIds = if (id in it.selectedCategoryIds) it.selectedCategoryIds - id else it.selectedCategoryIds + id) }

    private fun submit() {
        val current = currentState
        // The same gates as the image upload apply, so a form with an image still uploading cannot
        // be sent.
        if (!current.canEdit || current.submitting || current.uploadingSlot != null) return
        // Checks run in a fixed order, and only the first failure is shown as a toast. The license
        // code and image are required only when merchantType is 1.
        val error = when {
            current.name.isBlank() -> "请输入商家姓名"
            !phoneValid() -> "请输入11位手机号码"
            current.code.isBlank() -> "请输入验证码"
            current.bankName.isBlank() -> "请输入开户行"
            current.bankCode.isBlank() -> "请输入开户行号"
            current.bankCard.isBlank() -> "请输入卡号/对公账户"
            current.idNumber.isBlank() -> "请输入身份证号"
            current.idBackUrl.isBlank() -> "请上传身份证反面"
            current.idFrontUrl.isBlank() -> "请上传身份证正面"
            current.selectedCategoryIds.isEmpty() -> "请至少选择一个商家类目"
            current.merchantType == 1 && current.licenseCode.isBlank() -> "请输入营业执照编码"
            current.merchantType == 1 && current.licenseUrl.isBlank() -> "请上传营业执照照片"
            else -> null
        }
        if (error != null) {
            sendEffect(MerchantSettleEffect.ShowToast(error))
            return
        }
        // submitting is set synchronously before launching, so a second Submit event hits the
        // guard above right away.
        updateState { it.copy(submitting = true) }
        // The form is submitted as it was when validated.
        launch {
            // A blank remark is sent as null. For a new application record.id is null, while an
            // application reopened through EditAgain carries the existing id.
            val result = repository.merchantApply(
                merchantName = current.name,
                merchantPhone = current.phone,
                merchantType = current.merchantType,
                captcha = current.code,
                cardId = current.idNumber,
                idCardFront = current.idFrontUrl,
                idCardBack = current.idBackUrl,
                bankCardNumber = current.bankCard,
                bankCardBank = current.bankName,
                bankCode = current.bankCode,
                merchantRemark = current.remark.takeIf(String::isNotBlank),
                categoryIds = current.selectedCategoryIds.toList(),
                merchantLicenseCode = current.licenseCode,
                merchantLicenseImg = current.licenseUrl,
                id = current.record.id,
            )
            // submitting is cleared whatever the result, so the user can retry after an error.
            updateState { it.copy(submitting = false) }
            when (result) {
                is ApiResult.Success -> {
                    // The local record is marked as status 0 with no reject reason, and the form
                    // is locked without a reload. Because the status is no longer 2, EditAgain has
                    // no effect.
                    updateState { it.copy(record = it.record.copy(merchantStatus = 0, approveMsg = "", hasRecord = true), editing = false) }
                    // The toast is sent before SubmitSuccess, so it is emitted even if the screen
                    // reacts to SubmitSuccess by closing.
                    sendEffect(MerchantSettleEffect.ShowToast("申请提交成功，请耐心等待审核结果"))
                    sendEffect(MerchantSettleEffect.SubmitSuccess)
                }
                is ApiResult.Error -> sendEffect(MerchantSettleEffect.ShowToast(result.message))
                is ApiResult.NetworkError -> sendEffect(MerchantSettleEffect.ShowToast("提交失败，请稍后重试"))
                else -> Unit
            }
        }
    }
}
