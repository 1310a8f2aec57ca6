/*
 * Masks a string's middle with stars, keeping prefix leading and suffix trailing characters;
 * strings that are too short become all stars.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.domain.repository.IdentityVerificationRepository
import com.garderex.userapp.domain.repository.UserRepository

internal fun maskVerificationNumber(value: String, prefix: Int, suffix: Int): String =
    if (value.length <= prefix + suffix) {
        "*".repeat(value.length)
    } else {
        value.take(prefix) + "*".repeat(value.length - prefix - suffix) + value.takeLast(suffix)
    }

/*
 * Drives an identity-verification screen: it loads the user's profile and latest verification
 * record, uploads both ID card photos, asks the repository to recognise name and number from them,
 * and submits the form. Every change goes through updateState on one IdentityVerificationState,
 * and user messages leave as Toast effects. Photos must be uploaded before recognition runs, and
 * validation must pass before submission; the uploading, recognizing and submitting flags keep
 * these steps from overlapping.
 */
class IdentityVerificationViewModel(
    private val repository: IdentityVerificationRepository,
    private val userRepository: UserRepository,
    private val imagePicker: ImagePicker
) : MviViewModel<IdentityVerificationState, IdentityVerificationEvent, IdentityVerificationEffect>(
    IdentityVerificationState()
) {
    /**
     * Load is sent through the normal event path, so the first load is handled like any later one.
     */
    init {
        sendEvent(IdentityVerificationEvent.Load)
    }

    /**
     * Name and ID edits are dropped while readOnly. ID input is uppercased so a typed lowercase x
     * passes the format check.
     */
    override fun handleEvent(event: IdentityVerificationEvent) {
        when (event) {
            IdentityVerificationEvent.Load -> load()
            is IdentityVerificationEvent.PickImage -> pickImage(event.slot)
            is IdentityVerificationEvent.RealNameChanged -> if (!currentState.readOnly) updateState { it.copy(realName = event.value) }
            is IdentityVerificationEvent.IdCardChanged -> if (!currentState.readOnly) updateState { it.copy(idCard = event.value.uppercase()) }
            IdentityVerificationEvent.Submit -> submit()
        }
    }

    /**
     * The profile must load first, because its id is the key for getLatest. A failed or empty
     * getLatest result is ignored and keeps the profile values.
     */
    private fun load() = launch {
        updateState { it.copy(loading = true) }
        when (val profile = userRepository.getProfile()) {
            is ApiResult.Success -> {
                updateState {
                    it.copy(
                        uid = profile.data.id,
                        phone = profile.data.phone.orEmpty(),
                        realName = profile.data.realName.orEmpty()
                    )
                }
                when (val latest = repository.getLatest(profile.data.id)) {
                    is ApiResult.Success -> latest.data?.let { dto ->
                        updateState {
                            // The stored record replaces the profile's realName. When status is 2,
                            // both image URLs are cleared, so validation will ask for new uploads.
                            it.copy(
                                realName = dto.realName,
                                idCard = dto.cardId,
                                frontUrl = if (dto.status == 2) "" else dto.idCardFront,
                                backUrl = if (dto.status == 2) "" else dto.idCardBack,
                                status = dto.status,
                                statusMessage = dto.approveMessage
                            )
                        }
                    }
                    else -> Unit
                }
            }
            is ApiResult.Error -> sendEffect(IdentityVerificationEffect.Toast(profile.message))
            else -> sendEffect(IdentityVerificationEffect.Toast("用户资料加载失败"))
        }
        // Runs after every branch, so loading is cleared on failure too.
        updateState { it.copy(loading = false) }
    }

    private fun pickImage(slot: IdentityImageSlot) {
        // Only one upload may be in progress. This check is made before launch.
        if (currentState.readOnly || currentState.uploading != null) return
        launch {
            // A null picker result ends quietly, before uploading is set, so the state is
            // unchanged.
            val image = imagePicker.pickImage() ?: return@launch
            updateState { it.copy(uploading = slot) }
            // The boolean is true only for the front slot.
            when (val result = repository.uploadIdCard(image.bytes, image.fileName, image.mimeType, slot == IdentityImageSlot.FRONT)) {
                is ApiResult.Success -> {
                    updateState { state ->
                        if (slot == IdentityImageSlot.FRONT) state.copy(frontUrl = result.data, uploading = null)
                        else state.copy(backUrl = result.data, uploading = null)
                    }
                    // Called after each successful upload. After the first upload the other URL is
                    // still blank and it returns at once. After the second, recognition runs.
                    recognizeIfReady()
                }
                is ApiResult.Error -> failUpload(result.message)
                else -> failUpload("图片上传失败，请重试")
            }
        }
    }

    private suspend fun recognizeIfReady() {
        // The snapshot supplies the URLs sent to recognize.
        val state = currentState
        if (state.frontUrl.isBlank() || state.backUrl.isBlank() || state.recognizing) return
        updateState { it.copy(recognizing = true) }
        when (val result = repository.recognize(state.frontUrl, state.backUrl)) {
            is ApiResult.Success -> updateState { it.copy(realName = result.data.name, idCard = result.data.idNumber, recognizing = false) }
            is ApiResult.Error -> {
                updateState { it.copy(recognizing = false) }
                sendEffect(IdentityVerificationEffect.Toast(result.message.ifBlank { "身份证信息识别失败，请重新上传" }))
            }
            else -> {
                updateState { it.copy(recognizing = false) }
                sendEffect(IdentityVerificationEffect.Toast("身份证信息识别失败，请重新上传"))
            }
        }
    }

    /**
     * Clearing uploading allows another pick after a failure.
     */
    private fun failUpload(message: String) {
        updateState { it.copy(uploading = null) }
        sendEffect(IdentityVerificationEffect.Toast(message))
    }

    private fun validationError(): String? {
        val state = currentState
        // The checks run in order and only the first failure is reported. For example, a missing
        // phone number hides every other problem.
        return when {
            state.phone.isBlank() -> "账号未绑定手机号，请先完善手机号"
            state.frontUrl.isBlank() || state.backUrl.isBlank() -> "请先上传身份证正反面照片"
            // A value such as "11010519491231002x" is uppercased and matches the 17-digit-plus-X
            // form. Sixteen digits fail both forms.
            state.realName.isBlank() || state.idCard.isBlank() -> "请先完成身份证识别或手动填写"
            // 15 digits, or 17 digits followed by a digit or X
            !"(^\\d{15}$)|(^\\d{17}[\\dX]$)".toRegex().matches(state.idCard.uppercase()) -> "身份证号码格式不正确"
            else -> null
        }
    }

    private fun submit() {
        // Validation runs synchronously, so an invalid form never sets submitting.
        if (currentState.readOnly || currentState.submitting) return
        validationError()?.let {
            sendEffect(IdentityVerificationEffect.Toast(it))
            return
        }
        // The snapshot is taken after validation, so the values sent are the ones that were
        // checked.
        val state = currentState
        launch {
            updateState { it.copy(submitting = true) }
            val result = repository.submit(
                state.uid,
                state.frontUrl,
                state.backUrl,
                state.realName.trim(),
                state.idCard.trim()
            )
            if (result is ApiResult.Success) {
                sendEffect(IdentityVerificationEffect.Toast("认证已提交，正在审核"))
                // Reloads, so the record saved on the server refills the form.
                load()
            } else if (result is ApiResult.Error) {
                sendEffect(IdentityVerificationEffect.Toast(result.message))
            } else {
                sendEffect(IdentityVerificationEffect.Toast("认证提交失败，请重试"))
            }
            // Reset on every outcome, which allows the form to be submitted again.
            updateState { it.copy(submitting = false) }
        }
    }
}
