/*
 * Runs the article compose and edit screen as a state machine. Events enter through handleEvent,
 * which trims text edits in place and hands image picking, submitting and edit loading to
 * coroutines that call the article and user repositories. All of these read and write one shared
 * state: the text, the uploaded image URLs, the edit id, and the uploading and submitting flags.
 * Those flags block image removal and new picks while work is running. Results reach the screen
 * only as effects: toasts, a real-name prompt or a success signal.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.domain.repository.ArticleRepository
import com.garderex.userapp.domain.repository.UserRepository
import com.garderex.userapp.domain.usecase.SubmissionIdentity
import com.garderex.userapp.domain.usecase.checkSubmissionIdentity

/**
 * 发布/编辑页状态机。
 *
 * 业务要点：
 * 1. 图片：先选图再逐张上传，URL 收齐后才提交；提交时至少需要一张图片。
 *    编辑时传 editId。
 * 2. 标题、正文按状态中的最大长度截断。
 * 3. 提交前先做实名认证检查（见 checkSubmissionIdentity）。
 * 4. 送审状态 1、草稿状态 0。
 */
class ArticleCreateViewModel(
    private val repository: ArticleRepository,
    private val userRepository: UserRepository,
    private val imagePicker: ImagePicker,
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<ArticleCreateState, ArticleCreateEvent, ArticleCreateEffect>(
    ArticleCreateState(),
    dispatchers,
) {

    override fun handleEvent(event: ArticleCreateEvent) {
        // Text edits are cut with take, so with a titleMaxLength of 30 a pasted 40-character title
        // is stored as its first 30 characters, and shorter input is kept whole.
        when (event) {
            is ArticleCreateEvent.TitleChanged ->
                updateState { it.copy(title = event.value.take(it.titleMaxLength)) }
            is ArticleCreateEvent.ContentChanged ->
                updateState { it.copy(content = event.value.take(it.contentMaxLength)) }
            ArticleCreateEvent.PickImage -> pickImage()
            is ArticleCreateEvent.RemoveImage -> {
                // Removal is ignored while an upload or submit is running. Otherwise the image at
                // that index is dropped, and an index out of range leaves the list unchanged.
                if (!currentState.uploading && !currentState.submitting) {
                    updateState { s ->
                        s.copy(images = s.images.filterIndexed { i, _ -> i != event.index })
                    }
                }
            }
            is ArticleCreateEvent.Submit -> submit(asDraft = event.asDraft)
            is ArticleCreateEvent.LoadForEdit -> loadForEdit(event.articleId)
        }
    }

    private fun pickImage() {
        if (currentState.uploading || currentState.submitting) return
        // With imageMaxCount 8 and 5 images already present, remaining is 3. The picker is asked
        // for at most 3, and its result is cut to 3 again in case it returns more.
        val remaining = currentState.imageMaxCount - currentState.images.size
        if (remaining <= 0) {
            sendEffect(ArticleCreateEffect.ShowToast("最多上传8张图片"))
            return
        }
        launch {
            val picked = imagePicker.pickImages(remaining).take(remaining)
            if (picked.isEmpty()) return@launch
            // The progress counters are reset for this batch, and uploadTotal is the number of
            // images actually picked.
            updateState { it.copy(uploading = true, uploadCompleted = 0, uploadTotal = picked.size) }
            var anyFailed = false
            // 逐张上传；部分失败时成功的图照常加入
            picked.forEachIndexed { index, image ->
                when (val r = repository.uploadImage(image.bytes, image.fileName, image.mimeType)) {
                    is ApiResult.Success -> updateState {
                        it.copy(images = it.images + ArticleImage(r.data), uploadCompleted = index + 1)
                    }
                    else -> {
                        anyFailed = true
                        // uploadCompleted moves to index + 1 on failure as well as on success, so it
                        // counts attempts. For example, with 3 picked and the second failing, it
                        // ends at 3 while only 2 images are added.
                        updateState { it.copy(uploadCompleted = index + 1) }
                    }
                }
            }
            // The uploading flag is cleared once, after every picked image has been tried.
            updateState { it.copy(uploading = false) }
            if (anyFailed) sendEffect(ArticleCreateEffect.ShowToast("部分图片上传失败，请重试"))
        }
    }

    private fun submit(asDraft: Boolean) {
        // s is a snapshot taken at the tap. All validation and every saved field come from it, not
        // from edits made while the coroutine runs.
        val s = currentState
        if (s.submitting) return
        // The flag is set before launching, so a second tap that arrives before the first
        // coroutine starts is rejected by the check above.
        updateState { it.copy(submitting = true) }
        launch {
            try {
                // The identity check runs before any form check. Required and Unavailable stop
                // with their effect, and the finally block still clears submitting.
                when (val identity = userRepository.checkSubmissionIdentity()) {
                    SubmissionIdentity.Required -> {
                        sendEffect(ArticleCreateEffect.RequireRealName)
                        return@launch
                    }
                    is SubmissionIdentity.Unavailable -> {
                        sendEffect(ArticleCreateEffect.ShowToast(identity.message))
                        return@launch
                    }
                    SubmissionIdentity.Verified -> Unit
                }
                // Checks run in this order and stop at the first failure, so an empty form with no
                // images shows only the image toast.
                if (s.uploading) {
                    sendEffect(ArticleCreateEffect.ShowToast("正在上传图片"))
                    return@launch
                }
                if (s.images.isEmpty()) {
                    sendEffect(ArticleCreateEffect.ShowToast("请上传图片"))
                    return@launch
                }
                if (s.title.isBlank()) {
                    sendEffect(ArticleCreateEffect.ShowToast("请输入标题"))
                    return@launch
                }
                if (s.content.isBlank()) {
                    sendEffect(ArticleCreateEffect.ShowToast("请输入正文"))
                    return@launch
                }
                val result = repository.saveArticle(
                    title = s.title.trim(),
                    content = s.content.trim(),
                    imageUrlList = s.images.map { it.url },
                    // 送审 1 / 草稿 0
                    status = if (asDraft) 0 else 1,
                    id = s.editId,
                )
                // On success, the toast is sent before PublishSuccess.
                when (result) {
                    is ApiResult.Success -> {
                        sendEffect(
                            ArticleCreateEffect.ShowToast(if (asDraft) "已保存为草稿" else "发布成功"),
                        )
                        sendEffect(ArticleCreateEffect.PublishSuccess)
                    }
                    is ApiResult.Error -> sendEffect(ArticleCreateEffect.ShowToast(result.message))
                    is ApiResult.NetworkError, is ApiResult.Exception ->
                        sendEffect(ArticleCreateEffect.ShowToast("网络异常，请稍后重试"))
                }
            } finally {
                // finally runs on every early return and on exceptions, so submitting never stays
                // true after this coroutine ends.
                updateState { it.copy(submitting = false) }
            }
        }
    }

    /**
     * On success, this replaces the title, content, images and editId, so later submits carry that
     * id. An Error shows a toast, and a NetworkError changes nothing.
     */
    private fun loadForEdit(articleId: Long) {
        launch {
            when (val r = repository.getDetail(articleId)) {
                is ApiResult.Success -> {
                    val d = r.data
                    updateState {
                        it.copy(
                            title = d.title,
                            content = d.content,
                            images = d.images.map { url -> ArticleImage(url) },
                            editId = d.id,
                        )
                    }
                }
                is ApiResult.Error -> sendEffect(ArticleCreateEffect.ShowToast("加载失败"))
                is ApiResult.NetworkError, is ApiResult.Exception -> Unit
            }
        }
    }
}
