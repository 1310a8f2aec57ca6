/*
 * Converts login response data into a domain Session, with the WeChat path checking token and uid
 * first and throwing instead of building a partial session, while a missing nickname or phone
 * becomes an empty string.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.Session

/** 将 [LoginDataDto] 转换为领域层 [Session]。 */
fun LoginDataDto.toDomain(): Session =
    Session(
        token = token,
        userId = uid,
        nickName = nikeName.orEmpty(),
        phone = phone.orEmpty(),
    )

/**
 * 校验微信登录响应是否包含完整登录态字段。
 *
 * @throws IllegalArgumentException 当缺少 `token` 或 `uid` 时抛出。
 */
fun WeChatLoginDataDto.requireSession(): Session {
    // A null, empty or whitespace-only token such as "  " fails here.
    val authToken = token?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("微信登录未返回 token")
    // The uid is only checked for null.
    val userUid = uid
        ?: throw IllegalArgumentException("微信登录未返回 uid")
    return Session(
        token = authToken,
        userId = userUid,
        nickName = nikeName.orEmpty(),
        phone = phone.orEmpty(),
    )
}
