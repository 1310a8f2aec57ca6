/*
 * Business error of the live API: the envelope's code was not LIVE_SUCCESS_CODE, or its data was
 * absent. safeApiCall turns it into ApiResult.Error.
 */
package com.garderex.userapp.core.network

/** 直播业务错误，携带直播包络的 [code] 与 `msg`。 */
class LiveBusinessException(
    val code: Int,
    override val message: String,
) : Exception(message)
