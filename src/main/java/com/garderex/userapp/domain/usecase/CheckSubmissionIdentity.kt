/*
 * Before a submission, loads the user profile and turns the result into a SubmissionIdentity
 * state. Any non-success becomes Unavailable with a message.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.VerifyStatus
import com.garderex.userapp.domain.repository.UserRepository

/**
 * 提交前的身份校验：根据用户资料的实名状态返回 [SubmissionIdentity]。
 * 资料加载失败时返回 [SubmissionIdentity.Unavailable]，错误信息为空则使用默认文案。
 */
suspend fun UserRepository.checkSubmissionIdentity(): SubmissionIdentity = when (val r = getProfile()) {
    is ApiResult.Success ->
        if (r.data.realNameStatus == VerifyStatus.VERIFIED) SubmissionIdentity.Verified
        else SubmissionIdentity.Required
    else -> {
        // Any non-Success result that is not an ApiResult.Error yields an empty string here, which
        // the next line replaces.
        val raw = (r as? ApiResult.Error)?.message.orEmpty()
        // A blank message such as "   " also falls back to the default text, not only an empty
        // one.
        val msg = raw.ifBlank { "用户信息加载失败，请重试" }
        SubmissionIdentity.Unavailable(msg)
    }
}
