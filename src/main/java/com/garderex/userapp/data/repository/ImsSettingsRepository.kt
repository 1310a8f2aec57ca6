/*
 * Forwards every SettingsRepository method to the delegate except the customer-service team
 * lookup, which goes over the IM connection instead. That lookup first waits for the connection to
 * settle. It then asks the IMS client for teams and maps each one into a domain
 * CustomerServiceTeam, with the call wrapped by safeApiCall.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.im.ImClient
import com.garderex.userapp.core.im.ImConnectionState
import com.garderex.userapp.core.im.ims.ImsImClient
import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.domain.repository.SettingsRepository

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/** 通过 IMS 读取客服团队；等待连接状态超时返回网络超时错误，其余方法交给 delegate。 */
class ImsSettingsRepository(
    private val delegate: SettingsRepository,
    private val ims: ImClient
) : SettingsRepository by delegate {

    override suspend fun getCustomerServiceTeams(): ApiResult<List<CustomerServiceTeam>> {
        // Suspends up to 15 seconds for the first state that is CONNECTED, UNAVAILABLE or FAILED.
        // Any other state keeps it waiting, and the two failure states still end the wait and go
        // on to the call below.
        val state = withTimeoutOrNull(15_000L) {
            ims.connectionState.first {
                it == ImConnectionState.CONNECTED ||
                    it == ImConnectionState.UNAVAILABLE ||
                    it == ImConnectionState.FAILED
            }
        }
        // A null here means no settled state appeared within 15 seconds, so a timeout is returned
        // without contacting IMS.
        if (state == null) {
            return ApiResult.NetworkError(NetworkErrorType.TIMEOUT, null)
        }
        return safeApiCall {
            // Only an ImsImClient offers customerTeams; any other ImClient makes error throw
            // inside safeApiCall.
            val client = ims as? ImsImClient
                ?: error("客服连接暂不可用")
            client.customerTeams().map { CustomerServiceTeam(it.id, it.name, it.code) }
        }
    }
}
