package com.garderex.userapp.core.network

/**
 * 会话失效时抛出，携带错误码 [code]。
 */
class SessionExpiredException(
    val code: Int,
    message: String = "登录已失效，请重新登录",
) : Exception(message)
