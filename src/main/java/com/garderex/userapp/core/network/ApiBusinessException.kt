/*
 * A backend business error that carries its code and a cleaned, user-readable message.
 */
package com.garderex.userapp.core.network

import com.garderex.userapp.core.util.toSafeUserMessage

/**
 * 后端业务错误。
 *
 * [message] 在构造时经脱敏处理，只保留用户可读文本。
 */
class ApiBusinessException(
    val code: Int,
    message: String,
) : Exception(message.toSafeUserMessage()) {
    override val message: String = message.toSafeUserMessage()
}
