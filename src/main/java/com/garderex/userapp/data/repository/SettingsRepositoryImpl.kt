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
import com.garderex.userapp.data.remote.dto.CancelAccountRequest
import com.garderex.userapp.data.remote.dto.CustomerServiceTeamDto
import com.garderex.userapp.data.remote.dto.CustomerServiceTeamPageDto
import com.garderex.userapp.domain.model.Agreement
import com.garderex.userapp.domain.model.CustomerServiceTeam
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.User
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

/*
 * Collects every customer-service team across all pages from a caller-supplied page fetcher,
 * converts the results to domain teams and drops duplicates, and separately builds an
 * account-cancellation request from a user. The paging loop gathers raw DTOs first, and only then
 * maps and deduplicates them.
 */

private const val CUSTOMER_SERVICE_TEAM_PAGE_SIZE = 20

internal suspend fun fetchAllCustomerServiceTeams(
    pageSize: Int = CUSTOMER_SERVICE_TEAM_PAGE_SIZE,
    fetchPage: suspend (page: Int, pageSize: Int) -> CustomerServiceTeamPageDto,
): List<CustomerServiceTeam> {
    // A non-positive size would make the fallback full-page test pass on every page, so it is
    // rejected up front.
    require(pageSize > 0) { "客服团队分页大小必须为正数" }

    val rawTeams = ArrayList<CustomerServiceTeamDto>()
    var page = 1

    while (true) {
        val response = fetchPage(page, pageSize)
        rawTeams.addAll(response.list)
        val currentPage = response.page ?: page
        val currentLimit = response.limit?.takeIf { it > 0 } ?: pageSize
        // Prefers totalPage, then total, then whether the page was full; e.g. with no totals and
        // limit 20, a 20-item page requests another while a 7-item page stops.
        val hasNextPage = when {
            response.totalPage != null -> currentPage < response.totalPage
            response.total != null -> rawTeams.size < response.total
            else -> response.list.size >= currentLimit
        }
        if (!hasNextPage) break
        // An empty page that still claims a successor would otherwise loop forever.
        check(response.list.isNotEmpty()) { "客服团队分页返回空页但仍声明存在下一页" }
        val nextPage = currentPage + 1
        // Follows the server's reported page, so requesting page 3 but being told page 1 gives
        // next 2, which fails rather than revisiting pages.
        check(nextPage > page) { "客服团队分页页码未推进" }
        page = nextPage
    }

    // The first occurrence wins, keyed by positive id, else non-blank code, else name.
    return rawTeams
        .map { it.toDomain() }
        .distinctBy { team ->
            when {
                team.id > 0L -> "id:${team.id}"
                team.code.isNotBlank() -> "code:${team.code}"
                else -> "name:${team.name}"
            }
        }
}

/**
 * A missing id becomes 0, so such teams are deduplicated by code or name instead.
 */
private fun CustomerServiceTeamDto.toDomain() = CustomerServiceTeam(
    id = id?.toLong() ?: 0L,
    name = imTeamName.orEmpty(),
    code = imTeamCode.orEmpty(),
)

/**
 * Gender maps to sex codes 1, 2 and 3, with unknown as 0, and status is always false.
 */
internal fun User.toCancelRequest(): CancelAccountRequest = CancelAccountRequest(
    nickname = nickname,
    avatar = avatarUrl.orEmpty(),
    addres = address,
    mark = signature,
    age = age,
    sex = when (gender) {
        Gender.MALE -> 1
        Gender.FEMALE -> 2
        Gender.SECRET -> 3
        Gender.UNKNOWN -> 0
    },
    status = false,
)
