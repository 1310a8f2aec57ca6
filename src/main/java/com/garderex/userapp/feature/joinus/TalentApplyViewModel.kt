/*
 * Drives a talent application form. On creation it loads the user profile and, for a real-name
 * verified user only, the current anchor application status, which decides whether the form can be
 * edited. Text events copy values into state, identity card images are picked and uploaded one
 * slot at a time, and submit validates the fields, sends the application and reloads. Every action
 * enters through handleEvent, and the shared flags loading, submitting, uploading and canEdit gate
 * one another.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.model.LiveAnchorApplication
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.IdentityVerificationRepository
import com.garderex.userapp.domain.repository.LiveRoomRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.Job

class TalentApplyViewModel(
    private val repository: LiveRoomRepository,
    private val userRepository: UserRepository,
    private val identityVerificationRepository: IdentityVerificationRepository,
    private val imagePicker: ImagePicker,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : MviViewModel<TalentApplyState, TalentApplyEvent, TalentApplyEffect>(TalentApplyState(), dispatchers) {

    /**
     * Holds the running load coroutine so that load can refuse to start a second one while it is
     * active.
     */
    private var loadJob: Job? = null

    init {
        // Starts the first load as soon as the view model exists, without waiting for the UI to
        // send Load.
        sendEvent(TalentApplyEvent.Load)
    }

    override fun handleEvent(event: TalentApplyEvent) {
        when (event) {
            TalentApplyEvent.Load -> load()
            TalentApplyEvent.EditAgain -> editAgain()
            is TalentApplyEvent.RealNameChanged -> updateState { copy(realName = event.value) }
            is TalentApplyEvent.PhoneChanged -> updateState { copy(phone = event.value) }
            is TalentApplyEvent.IdCardChanged -> updateState { copy(idCard = event.value) }
            is TalentApplyEvent.ApplyReasonChanged -> updateState { copy(applyReason = event.value) }
            is TalentApplyEvent.BankCardChanged -> updateState { copy(bankCardNumber = event.value) }
            is TalentApplyEvent.BankNameChanged -> updateState { copy(bankName = event.value) }
            is TalentApplyEvent.PickImage -> pickImage(event.slot)
            TalentApplyEvent.Submit -> submit()
        }
    }

    private fun load() {
        // Skips while a load is running or a submission is in flight.
        if (loadJob?.isActive == true || currentState.submitting) return
        // canEdit is cleared first so the form stays locked until the status answer decides it
        // again.
        updateState { copy(loading = true, loadError = null, editing = false) }
        loadJob = launch {
            val profile = userRepository.getProfile()
            // Any non-success result ends the load with a fixed message, and loading must be reset
            // here because it was already set to true.
            if (profile !is ApiResult.Success) {
                updateState { copy(loading = false, loadError = "用户信息加载失败，请重试") }
                return@launch
            }
            val user = profile.data
            // Name and phone are filled from the profile even for unverified users, which
            // overwrites anything typed earlier.
            val verified = user.realNameStatus == VerifyStatus.VERIFIED
            updateState {
                copy(
                    realNameVerified = verified,
                    realName = user.realName.orEmpty(),
                    phone = user.phone.orEmpty()
                )
            }
            // Unverified users stop here with canEdit still false, so submit answers them with
            // RequireRealName.
            if (!verified) {
                updateState { copy(loading = false) }
                return@launch
            }
            when (val status = repository.getAnchorApplicationStatus()) {
                is ApiResult.Success -> updateState {
                    val value = status.data
                    // Editable only with no application and status -1. For example, applied=false
                    // with status -1 gives true, while applied=true with status 3 gives false
                    // until EditAgain.
                    copy(
                        loading = false,
                        applied = value.applied,
                        status = value.status,
                        statusText = value.statusText,
                        rejectReason = value.rejectReason,
                        qrCode = value.qrCode,
                        editing = !value.applied && value.status == -1
                    )
                }
                else -> updateState {
                    // Uses the server's error message when there is one, and any other failure
                    // falls back to the fixed text.
                    copy(loading = false, loadError = (status as? ApiResult.Error)?.message ?: "申请状态加载失败，请重试")
                }
            }
        }
    }

    private fun editAgain() {
        val current = currentState
        // Reopening needs a clean load for a verified user whose existing application has status
        // 3; otherwise the call is ignored.
        if (current.loading || current.loadError != null || !current.realNameVerified || !current.applied || current.status != 3) return
        updateState { copy(editing = true) }
    }

    private fun pickImage(slot: TalentIdImageSlot) {
        val current = currentState
        // Refused while the form is locked, a submission is running, or a slot is already
        // uploading.
        if (!current.canEdit || current.submitting || current.uploading != null) return
        launch {
            // A null result from the picker ends the coroutine without touching state.
            val image = imagePicker.pickImage() ?: return@launch
            updateState { copy(uploading = slot) }
            // The last argument tells the repository whether this is the front side, and the
            // returned string becomes that slot's image value.
            when (val result = identityVerificationRepository.uploadIdCard(image.bytes, image.fileName, image.mimeType, slot == TalentIdImageSlot.FRONT)) {
                is ApiResult.Success -> updateState {
                    when (slot) {
                        TalentIdImageSlot.FRONT -> copy(idCardFront = result.data, uploading = null)
                        TalentIdImageSlot.BACK -> copy(idCardBack = result.data, uploading = null)
                    }
                }
                else -> {
                    // On failure the slot keeps its previous image, and uploading is cleared so
                    // another pick can start.
                    updateState { copy(uploading = null) }
                    sendEffect(TalentApplyEffect.Toast("图片上传失败，请重试"))
                }
            }
        }
    }

    private fun submit() {
        val current = currentState
        if (current.loading || current.loadError != null || current.submitting) return
        if (!current.realNameVerified) {
            sendEffect(TalentApplyEffect.RequireRealName)
            return
        }
        // A locked form or a pending upload makes submit a no-op.
        if (!current.canEdit || current.uploading != null) return
        // Fields are checked in this order, and only the first failure is shown.
        val error = when {
            current.realName.isBlank() -> "请输入姓名"
            // The untrimmed phone must be exactly 11 digits, start with 1, and have 3 to 9 as its
            // second digit. "13812345678" passes, while "12812345678" and "13812345678 " both
            // fail.
            !Regex("^1[3-9]\\d{9}$").matches(current.phone) -> "请输入11位手机号码"
            current.bankName.isBlank() -> "请输入开户行"
            current.bankCardNumber.isBlank() -> "请输入卡号/对公账户"
            current.idCard.isBlank() -> "请输入身份证号"
            current.idCardFront.isBlank() -> "请上传身份证正面"
            current.idCardBack.isBlank() -> "请上传身份证反面"
            current.applyReason.isBlank() -> "请输入申请理由"
            else -> null
        }
        if (error != null) {
            sendEffect(TalentApplyEffect.Toast(error))
            return
        }
        // Set before launching, so repeated Submit events and load are blocked while the request
        // runs.
        updateState { copy(submitting = true) }
        // The request uses the snapshot taken at the start of submit, so edits made after that
        // point are not sent.
        launch {
            // The real name is sent a second time, right before the bank name.
            val result = repository.submitAnchorApplication(
                LiveAnchorApplication(
                    current.realName.trim(),
                    current.phone.trim(),
                    current.idCard.trim(),
                    current.idCardFront,
                    current.idCardBack,
                    current.applyReason.trim(),
                    current.bankCardNumber.trim(),
                    current.realName.trim(),
                    current.bankName.trim()
                )
            )
            // Cleared before the result is handled so the load call below passes its submitting
            // guard.
            updateState { copy(submitting = false) }
            when (result) {
                is ApiResult.Success -> {
                    // Locks the form as applied right away, until the reload replaces these values
                    // with the server's.
                    updateState { copy(applied = true, status = 0, editing = false) }
                    sendEffect(TalentApplyEffect.Toast("申请提交成功，请耐心等待审核结果"))
                    // Called directly rather than through sendEvent, and it returns without
                    // refreshing if an earlier load job is still active.
                    load()
                }
                is ApiResult.Error -> sendEffect(TalentApplyEffect.Toast(result.message))
                is ApiResult.NetworkError, is ApiResult.Exception -> sendEffect(TalentApplyEffect.Toast("提交失败，请稍后重试"))
            }
        }
    }
}
