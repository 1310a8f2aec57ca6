/*
 * Network failure categories: timeout, no connection, server error and a catch-all UNKNOWN.
 */
package com.garderex.userapp.core.network

/** 网络错误类型。 */
enum class NetworkErrorType {
    TIMEOUT,
    NO_CONNECTION,
    SERVER_ERROR,
    UNKNOWN,
}
