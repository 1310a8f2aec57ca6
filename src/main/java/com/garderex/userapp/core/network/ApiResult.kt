/*
 * Models a request outcome as success data, a coded server error, a network failure, or a
 * deprecated raw exception wrapper, so callers can branch exhaustively with when.
 */
package com.garderex.userapp.core.network

import com.garderex.userapp.core.util.toSafeUserMessage

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    /** 直接获得 HTTP 响应但 Code 错误 */
    class Error(code: Int, message: String) : ApiResult<Nothing>() {
        val code: Int = code
        /**
         * Error hand-writes its data-class members so the message passes through toSafeUserMessage
         * at construction. As a result, copy sanitizes again, and equality compares the sanitized
         * text.
         */
        val message: String = message.toSafeUserMessage()

        operator fun component1(): Int = code

        operator fun component2(): String = message

        fun copy(code: Int = this.code, message: String = this.message): Error = Error(code, message)

        override fun equals(other: Any?): Boolean =
            other is Error && code == other.code && message == other.message

        override fun hashCode(): Int = code * 31 + message.hashCode()

        override fun toString(): String = "Error(code=$code, message=$message)"
    }
    /** 请求 HTTP 时的网络类异常错误 */
    data class NetworkError(val type: NetworkErrorType, val cause: Throwable?) : ApiResult<Nothing>()

    @Deprecated(
        "使用 NetworkError(NetworkErrorType.UNKNOWN, throwable) 替代",
        ReplaceWith("NetworkError(NetworkErrorType.UNKNOWN, throwable)"),
    )
    data class Exception(val throwable: Throwable) : ApiResult<Nothing>()
}
