/*
 * Runs the create-group screen. Edits are clipped into state. An avatar is picked, size-checked
 * and uploaded, and its URL is kept. Submit loads the user's profile, creates the group with the
 * stored avatar URL, subscribes to it over IM and posts the introduction as the first message,
 * then emits a toast and a Created effect. The flags avatarUploading and submitting block
 * overlapping work, so an avatar change is ignored while a submit is running.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.AvatarImagePicker
import com.garderex.userapp.core.platform.AvatarImageSource
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.repository.GroupChatRepository
import com.garderex.userapp.domain.repository.UserRepository

import java.util.concurrent.CancellationException

class CreateGroupViewModel(
    private val repository: GroupChatRepository,
    private val userRepository: UserRepository,
    private val imClient: ImClient,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
    private val pickAvatar: suspend (AvatarImageSource) -> PickedImage? = { source ->
        AvatarImagePicker().pickAndCrop(source)
    }
) : MviViewModel<CreateGroupState, CreateGroupEvent, CreateGroupEffect>(
    initialState = CreateGroupState(),
    dispatchers = dispatchers
) {
    override fun handleEvent(event: CreateGroupEvent) {
        // Name input is cut to its first 12 characters, so a 15-character paste keeps only the
        // first 12.
        when (event) {
            is CreateGroupEvent.NameChanged -> updateState { it.copy(name = event.value.take(12)) }
            is CreateGroupEvent.IntroductionChanged -> updateState {
                // Introduction is likewise cut to 100 characters.
                it.copy(introduction = event.value.take(100))
            }

            is CreateGroupEvent.ChangeAvatar -> changeAvatar(event.source)
            CreateGroupEvent.Submit -> submit()
        }
    }

    private fun changeAvatar(source: AvatarImageSource) {
        // Refuses a second pick while one is uploading, and refuses any pick during submit, so the
        // avatar URL can't change while the group is being created.
        if (currentState.avatarUploading || currentState.submitting) return
        updateState { it.copy(avatarUploading = true) }
        launch {
            val image = try {
                pickAvatar(source)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally instead of being shown
                // as a read failure.
                throw error
            } catch (_: Throwable) {
                failAvatar("无法读取图片，请重试")
                return@launch
            }
            // A null image means nothing was picked, so the busy flag is cleared quietly with no
            // toast.
            if (image == null) {
                updateState { it.copy(avatarUploading = false) }
                return@launch
            }
            // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. An image of 5,242,881 bytes is
            // rejected before any upload.
            if (image.bytes.size > MAX_GROUP_AVATAR_SIZE_BYTES) {
                failAvatar("群头像不能超过5MB")
                return@launch
            }

            val uploaded = try {
                repository.uploadAvatar(image.bytes, image.fileName, image.mimeType)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                failAvatar("群头像上传失败，请重试")
                return@launch
            }
            when (uploaded) {
                is ApiResult.Success -> {
                    // A blank URL from a successful call is treated as a failure, so state never
                    // stores an empty avatar URL.
                    if (uploaded.data.isBlank()) {
                        failAvatar("群头像上传失败，请重试")
                    } else {
                        updateState {
                            it.copy(
                                avatarUrl = uploaded.data,
                                avatarUploading = false
                            )
                        }
                    }
                }

                is ApiResult.Error -> failAvatar(
                    uploaded.message.takeIf { it.isNotBlank() } ?: "群头像上传失败，请重试"
                )

                is ApiResult.NetworkError -> failAvatar("群头像上传失败，请检查网络")
                else -> failAvatar("群头像上传失败，请重试")
            }
        }
    }

    private fun submit() {
        // Submission is gated by the state's canSubmit flag. Name and introduction are trimmed and
        // captured before launching, so the request uses the text as it was when the user
        // submitted.
        if (!currentState.canSubmit) return
        val name = currentState.name.trim()
        val intro = currentState.introduction.trim()
        updateState { it.copy(submitting = true) }
        launch {
            try {
                // The profile is needed first: its id becomes the group owner and its nickname
                // labels the first IM message.
                val profile = when (val result = userRepository.getProfile()) {
                    is ApiResult.Success -> result.data
                    is ApiResult.Error -> return@launch fail(result.message)
                    else -> return@launch fail("用户信息加载失败")
                }
                val groupId = when (val result = repository.create(name, intro, profile.id, currentState.avatarUrl)) {
                    is ApiResult.Success -> result.data
                    is ApiResult.Error -> return@launch fail(result.message)
                    is ApiResult.NetworkError -> return@launch fail("群聊创建失败，请检查网络")
                    else -> return@launch fail("群聊创建失败")
                }
                val target = ImTarget(
                    id = groupId,
                    scene = ImScene.GROUP,
                    name = name,
                    avatarUrl = currentState.avatarUrl
                )
                // IM subscribe and send failures are swallowed. The group already exists on the
                // server, so creation is still reported as successful.
                runCatching { imClient.subscribeGroups(listOf(groupId)) }
                runCatching { imClient.sendText(target, intro, profile.nickname) }
                updateState { it.copy(submitting = false) }
                sendEffect(CreateGroupEffect.ShowToast("创建成功，快去邀请好友吧"))
                sendEffect(CreateGroupEffect.Created(target))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Unexpected errors are passed through toSafeUserMessage, with a generic
                // creation-failed text as the fallback.
                fail(error.message.toSafeUserMessage("群聊创建失败"))
            }
        }
    }

    // Clears only the submitting flag, leaving any avatar upload state alone, then shows the
    // message.
    private fun fail(message: String) {
        updateState { it.copy(submitting = false) }
        sendEffect(CreateGroupEffect.ShowToast(message))
    }

    // Clears only the avatar busy flag, so a failed upload never affects submission state.
    private fun failAvatar(message: String) {
        updateState { it.copy(avatarUploading = false) }
        sendEffect(CreateGroupEffect.ShowToast(message))
    }

    companion object {
        /**
         * Declared as a Long, so comparing it with the Int byte count promotes the count to Long.
         */
        const val MAX_GROUP_AVATAR_SIZE_BYTES = 5 * 1024 * 1024L
    }
}
