/*
 * Implements the settings repository by sending each operation to SettingsApi through the private
 * call helper, which runs it on the IO dispatcher and returns an ApiResult. Agreement responses
 * are mapped into domain models. Account cancellation first needs a successful profile from
 * UserRepository and stops before the cancel request if that lookup fails.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.NetworkErrorType
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.SettingsApi
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.domain.repository.SettingsRepository
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.withContext

/** [SettingsRepository] 的实现（Settings 模块数据）。 */
class SettingsRepositoryImpl(
    private val api: SettingsApi,
    private val userRepository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : SettingsRepository {

    /**
     * The request returns no data, so the result reports only success or failure.
     */
    override suspend fun resetLoginPassword(
        account: String,
        password: String,
        captcha: String,
    ): ApiResult<Unit> = call {
        api.resetLoginPassword(account, password, captcha)
    }

    override suspend fun updatePayPassword(
        account: String,
        payPassword: String,
    ): ApiResult<Unit> = call {
        api.updatePayPassword(account, payPassword)
    }

    override suspend fun getAgreement(name: String): ApiResult<Agreement> = call {
        val dto = api.getAgreement(name)
        // A null DTO field becomes an empty string, so a partial response still gives an
        // Agreement.
        Agreement(name = dto.name.orEmpty(), code = dto.code.orEmpty(), content = dto.content.orEmpty())
    }

    /**
     * The lambda lets fetchAllCustomerServiceTeams ask for any page and limit, and all of those
     * requests run inside one call.
     */
    override suspend fun getCustomerServiceTeams(): ApiResult<List<CustomerServiceTeam>> =
        call { fetchAllCustomerServiceTeams { page, limit -> api.getCustomerServiceTeams(page, limit) } }

    /**
     * A failed profile lookup is rebuilt with the same code, message, type and cause, and any
     * other result kind becomes an UNKNOWN network error.
     */
    override suspend fun cancelAccount(): ApiResult<Unit> {
        // 先取当前用户资料以组装注销申请体，再调注销接口。
        val profile = when (val r = userRepository.getProfile()) {
            is ApiResult.Success -> r.data
            is ApiResult.Error -> return ApiResult.Error(r.code, r.message)
            is ApiResult.NetworkError -> return ApiResult.NetworkError(r.type, r.cause)
            else -> return ApiResult.NetworkError(NetworkErrorType.UNKNOWN, null)
        }
        // The profile lookup runs outside call, so only the cancel request is moved onto the IO
        // dispatcher.
        return call { api.cancelAccount(profile.toCancelRequest()) }
    }

    /** 调用挂到 IO 线程，并把异常统一折叠为 [ApiResult]。 */
    private suspend fun <T> call(block: suspend () -> T): ApiResult<T> =
        withContext(dispatchers.io) { safeApiCall { block() } }
}
