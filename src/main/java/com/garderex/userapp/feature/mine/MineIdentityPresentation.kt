/*
 * Picks the identity subtitle from login, profile-load and verification state; the first matching
 * branch wins.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus

/** Subtitle shown under the user's identity; null when nothing should be shown. */
internal fun mineIdentitySubtitle(
    user: User?,
    isAuthenticated: Boolean,
    isLoading: Boolean,
    error: String?,
): String? = when {
    !isAuthenticated -> null
    // An error outranks loading, so a failed fetch shows the retry text even while isLoading is
    // true.
    user == null && error != null -> "资料获取失败，点击重试"
    user == null && isLoading -> "正在获取个人资料"
    user == null -> "点击刷新个人资料"
    user.realNameStatus == VerifyStatus.VERIFIED -> null
    user.realNameStatus == VerifyStatus.PENDING -> "实名认证审核中"
    user.realNameStatus == VerifyStatus.REJECTED -> "实名认证未通过"
    else -> "未实名认证"
}
