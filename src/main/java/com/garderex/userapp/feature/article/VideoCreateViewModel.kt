/*
 * Drives a screen that creates or edits a video article: UI events update an immutable state
 * through updateState, and slower work runs in coroutines started by launch. That work covers
 * picking media, uploads, the identity check, saving and loading an existing article. A picked
 * video is validated and uploaded, and then its thumbnail, if there is one, is uploaded as the
 * cover. The flags uploadingVideo, uploadingCover and submitting are shared state that gate one
 * another: no pick starts while any of them is set, and removals are refused during the matching
 * upload or submit. Outcomes reach the UI as one-shot effects: toasts, a real-name requirement, or
 * publish success.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.platform.PickedImage
import com.garderex.userapp.core.platform.VideoPicker
import com.garderex.userapp.core.platform.validateArticleVideo
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.usecase.SubmissionIdentity
import com.garderex.userapp.domain.usecase.checkSubmissionIdentity

class VideoCreateViewModel(
    private val repository: ArticleRepository,
    private val userRepository: UserRepository,
    private val imagePicker: ImagePicker,
    private val videoPicker: VideoPicker,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<VideoCreateState, VideoCreateEvent, VideoCreateEffect>(
    VideoCreateState(), dispatchers,
) {

    override fun handleEvent(event: VideoCreateEvent) {
        when (event) {
            is VideoCreateEvent.TitleChanged -> updateState {
                // take keeps at most titleMaxLength characters, so with a limit of 30 a
                // 35-character paste keeps its first 30. Shorter input is stored unchanged.
                it.copy(title = event.value.take(it.titleMaxLength))
            }

            is VideoCreateEvent.ContentChanged -> updateState {
                it.copy(content = event.value.take(it.contentMaxLength))
            }

            VideoCreateEvent.PickCover -> pickCover()
            VideoCreateEvent.PickVideo -> pickVideo()
            VideoCreateEvent.RemoveCover -> {
                // Refused during a cover upload because that upload's Success branch would write
                // coverUrl back after the removal.
                if (!currentState.uploadingCover && !currentState.submitting) {
                    updateState { it.copy(coverUrl = null) }
                }
            }

            VideoCreateEvent.RemoveVideo -> {
                // Removing the video also clears its cover.
                if (!currentState.uploadingVideo && !currentState.uploadingCover && !currentState.submitting) {
                    updateState { it.copy(videoUrl = null, coverUrl = null) }
                }
            }

            is VideoCreateEvent.Submit -> submit(event.asDraft)
            is VideoCreateEvent.LoadForEdit -> loadForEdit(event.articleId)
        }
    }

    private fun pickCover() {
        if (currentState.uploadingCover || currentState.uploadingVideo || currentState.submitting) return
        launch {
            // A null pick ends the coroutine before any flag is set.
            val image = imagePicker.pickImage() ?: return@launch
            updateState { it.copy(uploadingCover = true) }
            // Every branch, including else for other ApiResult kinds, clears uploadingCover so
            // that the flag is never left set.
            when (val result = repository.uploadImage(image.bytes, image.fileName, image.mimeType)) {
                is ApiResult.Success -> updateState {
                    it.copy(uploadingCover = false, coverUrl = result.data)
                }
                is ApiResult.Error -> {
                    updateState { it.copy(uploadingCover = false) }
                    sendEffect(VideoCreateEffect.ShowToast("封面上传失败"))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(uploadingCover = false) }
                    sendEffect(VideoCreateEffect.ShowToast("网络异常"))
                }
                else -> updateState { it.copy(uploadingCover = false) }
            }
        }
    }

    private fun pickVideo() {
        if (currentState.uploadingVideo || currentState.uploadingCover || currentState.submitting) return
        launch {
            val picked = videoPicker.pickVideo() ?: return@launch
            // validateArticleVideo returns a message when the duration or byte size fails its
            // check, and null otherwise. A message is toasted and the coroutine ends without
            // setting uploadingVideo or uploading anything.
            validateArticleVideo(
                picked.durationMillis,
                picked.bytes.size.toLong(),
            )?.let { message ->
                sendEffect(VideoCreateEffect.ShowToast(message))
                return@launch
            }
            updateState { it.copy(uploadingVideo = true) }
            when (val result = repository.uploadVideo(picked.bytes, picked.fileName, picked.mimeType)) {
                is ApiResult.Success -> {
                    updateState {
                        // Any earlier cover is dropped with a new video, so the cover ends up as
                        // either the generated thumbnail or none.
                        it.copy(
                            uploadingVideo = false,
                            videoUrl = result.data,
                            coverUrl = null,
                        )
                    }
                    // Runs in the same coroutine after the video result is stored, so the cover
                    // upload only ever follows a successful video upload.
                    uploadGeneratedCover(picked.thumbnail)
                }
                is ApiResult.Error -> {
                    updateState { it.copy(uploadingVideo = false) }
                    sendEffect(VideoCreateEffect.ShowToast(result.message))
                }
                is ApiResult.NetworkError -> {
                    updateState { it.copy(uploadingVideo = false) }
                    sendEffect(
                        VideoCreateEffect.ShowToast(
                            if (result.type == NetworkErrorType.TIMEOUT) {
                                "视频上传超时，请检查网络后重试"
                            } else {
                                "网络异常，请稍后重试"
                            },
                        ),
                    )
                }
                else -> updateState { it.copy(uploadingVideo = false) }
            }
        }
    }

    /**
     * Uploads the picked video's thumbnail as the cover. A null thumbnail returns at once and
     * leaves coverUrl null, so the user must pick a cover. Any non-success result, network errors
     * included, clears the flag and shows a single toast asking for a manual cover.
     */
    private suspend fun uploadGeneratedCover(thumbnail: PickedImage?) {
        thumbnail ?: return
        updateState { it.copy(uploadingCover = true) }
        when (val result = repository.uploadImage(thumbnail.bytes, thumbnail.fileName, thumbnail.mimeType)) {
            is ApiResult.Success -> updateState {
                it.copy(uploadingCover = false, coverUrl = result.data)
            }
            else -> {
                updateState { it.copy(uploadingCover = false) }
                sendEffect(VideoCreateEffect.ShowToast("自动生成封面失败，请手动选择"))
            }
        }
    }

    private fun submit(asDraft: Boolean) {
        // All later checks and all saved fields read this snapshot taken at Submit. Changes to
        // state during the identity check do not affect this submission.
        val state = currentState
        if (state.submitting) return
        // Set before launch, so a second Submit that arrives while this one runs returns at the
        // guard above.
        updateState { it.copy(submitting = true) }
        launch {
            // The finally block clears submitting on every return@launch, on success, and when the
            // coroutine throws or is cancelled.
            try {
                // Identity is checked before any field. Required emits RequireRealName and
                // Unavailable toasts its message; either one stops the submit without saving.
                when (val identity = userRepository.checkSubmissionIdentity()) {
                    SubmissionIdentity.Verified -> Unit
                    SubmissionIdentity.Required -> {
                        sendEffect(VideoCreateEffect.RequireRealName)
                        return@launch
                    }
                    is SubmissionIdentity.Unavailable -> {
                        sendEffect(VideoCreateEffect.ShowToast(identity.message))
                        return@launch
                    }
                }
                // Checks run in a fixed order: video upload, cover upload, video, cover, title,
                // content. Only the first failure is reported, so a form with a video but no cover
                // and a blank title shows just the cover message.
                if (state.uploadingVideo) {
                    sendEffect(VideoCreateEffect.ShowToast("正在上传视频"))
                    return@launch
                }
                if (state.uploadingCover) {
                    sendEffect(VideoCreateEffect.ShowToast("正在上传封面图"))
                    return@launch
                }
                val videoUrl = state.videoUrl
                if (videoUrl.isNullOrBlank()) {
                    sendEffect(VideoCreateEffect.ShowToast("请上传视频"))
                    return@launch
                }
                val cover = state.coverUrl
                if (cover.isNullOrBlank()) {
                    sendEffect(VideoCreateEffect.ShowToast("请上传封面图"))
                    return@launch
                }
                if (state.title.isBlank()) {
                    sendEffect(VideoCreateEffect.ShowToast("请输入标题"))
                    return@launch
                }
                if (state.content.isBlank()) {
                    sendEffect(VideoCreateEffect.ShowToast("请输入正文"))
                    return@launch
                }
                // status is 0 for a draft and 1 for publish, and type is always 2. The cover is
                // sent as a one-element images list. id is the editId that loadForEdit stored, or
                // the state's default when no article was loaded.
                when (
                    val result = repository.saveArticle(
                        title = state.title.trim(),
                        content = state.content.trim(),
                        imageUrlList = listOf(cover),
                        status = if (asDraft) 0 else 1,
                        type = 2,
                        videoUrl = state.videoUrl,
                        id = state.editId,
                    )
                ) {
                    is ApiResult.Success -> {
                        sendEffect(
                            VideoCreateEffect.ShowToast(
                                if (asDraft) "已保存为草稿" else "发布成功",
                            ),
                        )
                        // Follows the toast for drafts and for published articles alike.
                        sendEffect(VideoCreateEffect.PublishSuccess)
                    }
                    is ApiResult.Error -> sendEffect(VideoCreateEffect.ShowToast(result.message))
                    is ApiResult.NetworkError, is ApiResult.Exception -> sendEffect(VideoCreateEffect.ShowToast("网络异常，请稍后重试"))
                }
            } finally {
                updateState { it.copy(submitting = false) }
            }
        }
    }

    /**
     * Has no guard on the flags. On success it overwrites title, content, cover and video with the
     * loaded article, taking the first image as the cover. A network error is ignored without a
     * toast.
     */
    private fun loadForEdit(articleId: Long) {
        launch {
            when (val result = repository.getDetail(articleId)) {
                is ApiResult.Success -> {
                    val detail = result.data
                    updateState {
                        it.copy(
                            editId = detail.id,
                            title = detail.title,
                            content = detail.content,
                            coverUrl = detail.images.firstOrNull(),
                            videoUrl = detail.videoUrl,
                        )
                    }
                }
                is ApiResult.Error -> sendEffect(VideoCreateEffect.ShowToast("加载失败"))
                is ApiResult.NetworkError, is ApiResult.Exception -> {}
            }
        }
    }
}
