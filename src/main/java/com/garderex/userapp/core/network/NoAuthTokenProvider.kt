/*
 * TokenProvider for unauthenticated requests, whose accessToken always returns null.
 */
package com.garderex.userapp.core.network

/** 无认证 Token 提供者：始终返回 null。 */
object NoAuthTokenProvider : TokenProvider {
    override fun accessToken(): String? = null
}
