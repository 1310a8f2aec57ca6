/*
 * Reads the current session and, when it has a non-blank phone, requests a gold-quote token with
 * its user id and phone.
 */
package com.garderex.userapp.core.di

import kotlinx.coroutines.flow.firstOrNull

// 取当前会话（需有手机号）换取金价 token，请求失败时返回 null。
internal class GoldQuoteTokenLoader(
    private val module: SharedModule,
) {
    suspend operator fun invoke(): String? {
        // Only the first emission is taken, and an empty flow gives null and so no token.
        val session = module.sessionDao.observeSession().firstOrNull()
        if (session == null || session.phone.isBlank()) return null
        return runCatching {
            module.goldQuotePassportApi.requestToken(session.userId, session.phone)
        }.getOrNull()
    }
}
