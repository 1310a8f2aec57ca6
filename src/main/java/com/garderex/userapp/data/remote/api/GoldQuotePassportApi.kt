/*
 * Exchanges a user id and phone for a token string, declaring ApiBusinessException for Java
 * callers.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException

/**
 * Requests a passport token for the gold quote service.
 */
interface GoldQuotePassportApi {
    @Throws(ApiBusinessException::class)
    suspend fun requestToken(userId: Long, phone: String): String
}
