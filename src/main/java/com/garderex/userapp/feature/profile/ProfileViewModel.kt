/*
 * Turns profile-screen events into calls on the user repository and the profile, address and
 * real-name use cases, then folds each ApiResult into ProfileState and one-shot ProfileEffect
 * messages. handleEvent routes every event to a handler, and most handlers launch a coroutine from
 * the MviViewModel base. The isLoading and isAvatarUploading flags make loading, profile saving
 * and avatar upload exclude one another, because each of these handlers returns early when a flag
 * is set. Every failure path both writes errorMessage into state and emits ShowError. The avatar
 * flow stores its saved URL in state so that a later profile save can reuse it.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.AvatarImageSource
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.usecase.AddressCrudUseCase
import com.garderex.userapp.domain.usecase.RealNameVerifyUseCase
import com.garderex.userapp.domain.usecase.UpdateProfileUseCase
import java.util.concurrent.CancellationException

class ProfileViewModel(
    private val updateProfileUseCase: UpdateProfileUseCase,
    private val addressCrudUseCase: AddressCrudUseCase,
    private val realNameVerifyUseCase: RealNameVerifyUseCase,
    private val userRepository: UserRepository,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val pickAvatar: suspend (AvatarImageSource) -> PickedImage? = ::pickAvatar,
    private val uploadAvatar: suspend (PickedImage) -> ApiResult<String> = { ApiResult.Success("") }
) : MviViewModel<ProfileState, ProfileEvent, ProfileEffect>(
    ProfileState(),
    dispatchers
) {
    // Each branch only routes the event to a handler. The busy-flag guards sit inside the
    // handlers, so add, update and delete address are never blocked by them.
    override fun handleEvent(event: ProfileEvent) {
        when (event) {
            ProfileEvent.Load -> onLoad()
            // LoadProfile reuses onLoad but skips the address list, so only the user is fetched.
            ProfileEvent.LoadProfile -> onLoad(loadAddresses = false)
            ProfileEvent.RefreshAddresses -> onRefreshAddresses()
            // Setting a default rebuilds the address as a full form copied field by field with the
            // default flag set to true. It is sent as an update with defaultSwitch, so the address
            // form stays open and the message differs. An address that is already default sends
            // nothing.
            ProfileEvent.LoadAddressRegions -> onLoadAddressRegions()
            is ProfileEvent.ChangeAvatar -> onChangeAvatar(event)
            is ProfileEvent.UpdateProfile -> onUpdateProfile(event)
            is ProfileEvent.AddAddress -> onAddAddress(event)
            is ProfileEvent.UpdateAddress -> onUpdateAddress(event)
            is ProfileEvent.SetDefaultAddress -> if (!event.address.isDefault) onUpdateAddress(
                ProfileEvent.UpdateAddress(event.address.id, AddressCrudUseCase.Form(event.address.recipient, event.address.phone, event.address.region, event.address.detail, true, event.address.cityId)),
                defaultSwitch = true
            )
            is ProfileEvent.DeleteAddress -> onDeleteAddress(event)
            is ProfileEvent.SubmitRealName -> onSubmitRealName(event)
        }
    }

    // Picks an image, checks its size, uploads it, and then saves the returned URL into the
    // profile. The upload alone does not change the user record.
    private fun onChangeAvatar(event: ProfileEvent.ChangeAvatar) {
        // This guard shares its flags with onLoad and onUpdateProfile, so none of the three can
        // overlap.
        if (currentState.isLoading || currentState.isAvatarUploading) return
        updateState { copy(isAvatarUploading = true, errorMessage = null) }
        launch {
            try {
                val picked = runCatching { pickAvatar(event.source) }.getOrElse {
                    if (it is CancellationException) throw it
                    AppLog.e("AvatarCrop", "头像选取或裁切失败", it)
                    failAvatar("无法读取图片，请重试"); return@launch
                }
                    ?: return@launch
                // The limit is 5 × 1024 × 1024 = 5,242,880 bytes, so a 5,242,881-byte image is
                // rejected before any upload.
                if (picked.bytes.size > 5 * 1024 * 1024) { failAvatar("头像不能超过 5MB"); return@launch }
                when (val upload = uploadAvatar(picked)) {
                    is ApiResult.Success -> {
                        // A blank URL is treated as a failed upload. With the default
                        // uploadAvatar, which returns Success(""), every attempt ends here.
                        if (upload.data.isBlank()) { failAvatar("头像上传失败，请重试"); return@launch }
                        // The save needs every profile field, so the user comes from state if
                        // present and is otherwise fetched. A failed fetch aborts the flow after
                        // the image has already been uploaded.
                        val user = currentState.user ?: when (val profile = userRepository.getProfile()) {
                            is ApiResult.Success -> profile.data
                            else -> { failAvatar("获取个人资料失败，请重试"); return@launch }
                        }
                        // Only the avatar URL and size change here. Nickname, gender name,
                        // signature, address and age are copied from the existing user so the save
                        // does not overwrite them.
                        when (val saved = updateProfileUseCase(UpdateProfileUseCase.Params(user.nickname, upload.data, user.gender.name, user.signature, user.address, initialProfileAge(user.age).toInt(), picked.bytes.size.toLong()))) {
                            is ApiResult.Success -> {
                                // pendingAvatarUrl keeps the saved URL so that onUpdateProfile can
                                // fall back to it when its event carries no avatarUrl.
                                updateState {
                                    copy(
                                        user = saved.data,
                                        pendingAvatarBytes = picked.bytes,
                                        pendingAvatarUrl = saved.data.avatarUrl,
                                        pendingAvatarSizeBytes = null,
                                        pendingAvatarName = null,
                                        errorMessage = null
                                    )
                                }
                                sendEffect(ProfileEffect.ShowMessage("头像已保存"))
                            }
                            is ApiResult.Error -> failAvatar(messageForError(saved))
                            is ApiResult.NetworkError -> failAvatar(messageFor(saved))
                            else -> failAvatar("操作失败，请稍后重试")
                        }
                    }
                    is ApiResult.Error -> failAvatar(upload.message.ifBlank { "头像上传失败，请重试" })
                    is ApiResult.NetworkError -> failAvatar(messageFor(upload))
                    else -> failAvatar("操作失败，请稍后重试")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general Exception catch would swallow it, so
                // the coroutine ends normally.
                throw e
            } catch (e: Exception) {
                AppLog.e("AvatarCrop", "头像上传或保存失败", e)
                failAvatar("头像保存失败，请重试")
            } finally {
                // This runs on every exit, including the early returns. failAvatar also clears the
                // flag, so it is always false once the coroutine finishes.
                updateState { copy(isAvatarUploading = false) }
            }
        }
    }

    // Clears the upload flag and records the message in one state update, then emits the same text
    // as a ShowError effect.
    private fun failAvatar(message: String) { updateState { copy(isAvatarUploading = false, errorMessage = message) }; sendEffect(ProfileEffect.ShowError(message)) }

    // The address list is requested even when the profile fetch fails, so a single load can emit
    // two errors.
    private fun onLoad(loadAddresses: Boolean = true) {
        if (currentState.isLoading || currentState.isAvatarUploading) return
        AppLog.d("Profile", "onLoad 开始加载用户资料")
        updateState { copy(isLoading = true, errorMessage = null) }
        launch {
            try {
                when (val result = userRepository.getProfile()) {
                    is ApiResult.Success -> updateState { copy(user = result.data) }
                    is ApiResult.Error -> showError(result.message)
                    is ApiResult.NetworkError -> showError(messageFor(result))
                    else -> showError("操作失败，请稍后重试")
                }
                if (loadAddresses) when (val result = addressCrudUseCase.list()) {
                    is ApiResult.Success -> updateState { copy(addresses = result.data) }
                    is ApiResult.Error -> showError(result.message)
                    is ApiResult.NetworkError -> showError(messageFor(result))
                    else -> showError("操作失败，请稍后重试")
                }
            } finally {
                // isLoading is cleared in finally, so an exception thrown from either request
                // still unblocks the other guarded handlers.
                updateState { copy(isLoading = false) }
            }
        }
    }

    private fun onRefreshAddresses() {
        // Uses its own isRefreshingAddresses flag, so a refresh is blocked by loading or an avatar
        // upload, but the reverse is not true.
        if (currentState.isLoading || currentState.isRefreshingAddresses || currentState.isAvatarUploading) return
        updateState { copy(isRefreshingAddresses = true, errorMessage = null) }
        launch {
            try {
                when (val result = addressCrudUseCase.list()) {
                    is ApiResult.Success -> updateState { copy(addresses = result.data, errorMessage = null) }
                    is ApiResult.Error -> showError(result.message)
                    is ApiResult.NetworkError -> showError(messageFor(result))
                    else -> showError("操作失败，请稍后重试")
                }
            } finally {
                updateState { copy(isRefreshingAddresses = false) }
            }
        }
    }

    private fun onLoadAddressRegions() {
        // Regions are fetched only once. A successful but empty result leaves the list empty, so
        // the next event fetches again.
        if (currentState.areAddressRegionsLoading || currentState.addressRegions.isNotEmpty()) return
        updateState { copy(areAddressRegionsLoading = true, errorMessage = null) }
        launch {
            // Unlike the other handlers, this one has no finally block. Each branch clears
            // areAddressRegionsLoading itself.
            when (val result = addressCrudUseCase.listRegions()) {
                is ApiResult.Success -> updateState { copy(addressRegions = result.data, areAddressRegionsLoading = false) }
                is ApiResult.Error -> {
                    updateState { copy(areAddressRegionsLoading = false, errorMessage = result.message) }
                    sendEffect(ProfileEffect.ShowError(result.message))
                }
                is ApiResult.NetworkError -> {
                    val message = messageFor(result)
                    updateState { copy(areAddressRegionsLoading = false, errorMessage = message) }
                    sendEffect(ProfileEffect.ShowError(message))
                }
                else -> {
                    updateState { copy(areAddressRegionsLoading = false, errorMessage = "操作失败，请稍后重试") }
                    sendEffect(ProfileEffect.ShowError("操作失败，请稍后重试"))
                }
            }
        }
    }

    private fun onUpdateProfile(event: ProfileEvent.UpdateProfile) {
        if (currentState.isLoading || currentState.isAvatarUploading) return
        // The user id is captured before the request so the background-image check can compare
        // accounts after the save returns.
        val previousUserId = currentState.user?.id
        // The avatar URL comes from the event first, then the pending upload, then the current
        // user. With no URL in the event and a pending upload, the uploaded URL is saved.
        val avatarUrl = event.avatarUrl ?: currentState.pendingAvatarUrl ?: currentState.user?.avatarUrl
        val avatarSizeBytes = event.avatarSizeBytes ?: currentState.pendingAvatarSizeBytes
        updateState { copy(isLoading = true, errorMessage = null) }
        launch {
            // Unlike onLoad, this handler has no try/finally. Only the result branches below clear
            // isLoading.
            val result = updateProfileUseCase(
                UpdateProfileUseCase.Params(
                    nickname = event.nickname,
                    avatarUrl = avatarUrl,
                    gender = event.gender,
                    signature = event.signature,
                    address = event.address,
                    age = event.age,
                    avatarSizeBytes = avatarSizeBytes
                )
            )
            when (result) {
                is ApiResult.Success -> {
                    updateState {
                        copy(
                            user = result.data,
                            isLoading = false,
                            pendingAvatarSizeBytes = null,
                            pendingAvatarName = null,
                            errorMessage = null
                        )
                    }
                    // A picked background image only applies to the account that was signed in when editing began.
                    sendEffect(
                        if (event.backgroundImage != null && previousUserId != result.data.id) {
                            ProfileEffect.ShowError("登录账号已变化，请重新选择背景图")
                        } else {
                            ProfileEffect.ProfileUpdated(
                                userId = result.data.id,
                                backgroundImage = event.backgroundImage
                            )
                        }
                    )
                }
                is ApiResult.Error -> failKeepingUser(messageForError(result))
                is ApiResult.NetworkError -> failKeepingUser(messageFor(result))
                else -> failKeepingUser("操作失败，请稍后重试")
            }
        }
    }

    // Add, update and delete check no busy flag, so several mutations can run at once.
    private fun onAddAddress(event: ProfileEvent.AddAddress) {
        launch {
            when (val result = addressCrudUseCase.add(event.form)) {
                is ApiResult.Success -> onAddressMutationSucceeded("地址已保存", closeAddressForm = true)
                is ApiResult.Error -> showError(messageForError(result))
                is ApiResult.NetworkError -> showError(messageFor(result))
                else -> showError("操作失败，请稍后重试")
            }
        }
    }

    private fun onUpdateAddress(event: ProfileEvent.UpdateAddress, defaultSwitch: Boolean = false) {
        launch {
            when (val result = addressCrudUseCase.update(event.id, event.form)) {
                is ApiResult.Success -> onAddressMutationSucceeded(if (defaultSwitch) "已切换默认地址" else "地址已保存", closeAddressForm = !defaultSwitch)
                is ApiResult.Error -> showError(messageForError(result))
                is ApiResult.NetworkError -> showError(messageFor(result))
                else -> showError("操作失败，请稍后重试")
            }
        }
    }

    private fun onDeleteAddress(event: ProfileEvent.DeleteAddress) {
        launch {
            when (val result = addressCrudUseCase.delete(event.id)) {
                is ApiResult.Success -> onAddressMutationSucceeded("地址已删除")
                is ApiResult.Error -> showError(messageForError(result))
                is ApiResult.NetworkError -> showError(messageFor(result))
                else -> showError("操作失败，请稍后重试")
            }
        }
    }

    // Reloads the list so that state reflects the server after a mutation. The success message is
    // sent even when the reload fails, in which case it follows an error.
    private suspend fun onAddressMutationSucceeded(message: String, closeAddressForm: Boolean = false) {
        when (val result = addressCrudUseCase.list()) {
            is ApiResult.Success -> updateState { copy(addresses = result.data) }
            is ApiResult.Error -> showError(result.message)
            is ApiResult.NetworkError -> showError(messageFor(result))
            else -> showError("操作失败，请稍后重试")
        }
        sendEffect(ProfileEffect.ShowMessage(message, closeAddressForm))
    }

    private fun onSubmitRealName(event: ProfileEvent.SubmitRealName) {
        // This guard checks only isLoading, so it can run during an avatar upload.
        if (currentState.isLoading) return
        updateState { copy(isLoading = true, errorMessage = null) }
        launch {
            when (val result = realNameVerifyUseCase(RealNameVerifyUseCase.Params(event.name, event.idNumber, event.photoUrl))) {
                is ApiResult.Success -> {
                    updateState { copy(user = result.data, isLoading = false, errorMessage = null) }
                    sendEffect(ProfileEffect.ShowMessage("实名认证已提交，等待审核"))
                }
                is ApiResult.Error -> failKeepingUser(messageForError(result))
                is ApiResult.NetworkError -> failKeepingUser(messageFor(result))
                else -> failKeepingUser("操作失败，请稍后重试")
            }
        }
    }

    // Clears isLoading along with setting the error, for the handlers that set isLoading
    // themselves. The current user is left unchanged.
    private fun failKeepingUser(message: String) {
        updateState { copy(isLoading = false, errorMessage = message) }
        sendEffect(ProfileEffect.ShowError(message))
    }

    // Unlike failKeepingUser, this leaves isLoading alone, because it serves handlers that did not
    // set it or that clear it in finally.
    private fun showError(message: String) {
        updateState { copy(errorMessage = message) }
        sendEffect(ProfileEffect.ShowError(message))
    }

    // A blank server message falls back to the generic text, so ShowError never carries an empty
    // string from this path.
    private fun messageForError(error: ApiResult.Error): String {
        return if (error.message.isBlank()) "操作失败，请稍后重试" else error.message
    }

    // The when is an expression over the enum with no else branch, so a new NetworkErrorType value
    // will not compile until it gets a message here.
    private fun messageFor(error: ApiResult.NetworkError): String =
        when (error.type) {
            NetworkErrorType.TIMEOUT -> "网络连接超时，请稍后重试"
            NetworkErrorType.NO_CONNECTION -> "网络不可用，请检查网络连接后重试"
            NetworkErrorType.SERVER_ERROR -> "服务器繁忙，请稍后重试"
            NetworkErrorType.UNKNOWN -> "操作失败，请稍后重试"
        }

    // These texts match literals that the handlers above write inline rather than reading from
    // these constants. Changing a constant therefore does not change what those handlers show.
    companion object {
        const val ADDRESS_SAVED = "地址已保存"
        const val AVATAR_READY = "头像已保存"
        const val DEFAULT_ADDRESS_CHANGED = "已切换默认地址"
        const val ADDRESS_DELETED = "地址已删除"
        const val PROFILE_UPDATED = "资料已更新"
        const val REAL_NAME_SUBMITTED = "实名认证已提交，等待审核"
        const val GENERIC_ERROR = "操作失败，请稍后重试"
    }
}
