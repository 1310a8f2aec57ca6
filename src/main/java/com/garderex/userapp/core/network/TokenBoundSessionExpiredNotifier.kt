/*
 * Forwards a session-expired signal to the wrapped notifier only when the token the request used
 * still equals the current token.
 */
package com.garderex.userapp.core.network

import com.garderex.userapp.core.util.AppLog

internal class TokenBoundSessionExpiredNotifier(
    private val requestToken: String,
    private val tokenProvider: TokenProvider,
    private val delegate: SessionExpiredNotifier,
    private val requestPath: String,
) : SessionExpiredNotifier {
    override suspend fun onSessionExpired() {
        // 令牌已更换时，旧请求的会话失效不再通知
        if (tokenProvider.accessToken() != requestToken) {
            AppLog.d(
                "SessionExpired",
                "忽略旧令牌请求的会话失效: path=$requestPath",
            )
            // Returning here stops a late reply to a replaced token from ending the newer session.
            return
        }
        AppLog.e(
            "SessionExpired",
            "鉴权请求返回会话失效: path=$requestPath",
        )
        delegate.onSessionExpired()
    }
}
