/*
 * Implements the user repository by calling UserApi and converting its responses into domain
 * models. Every public method goes through callMapping, which moves the work onto the IO
 * dispatcher and wraps it in safeApiCall, so each caller gets an ApiResult back. The shorter
 * addAddress and updateAddress overloads forward to the versions that take cityId, passing a null
 * city. getAddresses keeps requesting pages until the responses show that none remain. The panel
 * and other-user lookups build two different domain views from the same remote call, and no state
 * is kept between calls.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.network.safeApiCall
import com.garderex.userapp.core.util.AppLog
import com.garderex.userapp.core.util.DispatcherProvider
import com.garderex.userapp.data.remote.api.UserApi
import com.garderex.userapp.data.remote.dto.toDomain
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.UserPanelInfo
import com.garderex.userapp.domain.repository.UserRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

class UserRepositoryImpl(
    private val userApi: UserApi,
    private val dispatchers: DispatcherProvider,
) : UserRepository {

    /**
     * Fetches the profile and logs the outcome by result type. The result is returned unchanged in
     * every branch, so the logging never changes what callers receive.
     */
    override suspend fun getProfile(): ApiResult<User> {
        val result = callMapping { userApi.getProfile().toDomain() }
        when (result) {
            is ApiResult.Success -> AppLog.d(
                "Profile",
                "getProfile 成功: id=${result.data.id}, nickname=${result.data.nickname}",
            )
            is ApiResult.Error -> AppLog.e(
                "Profile",
                "getProfile 业务错误: code=${result.code}, message=${result.message}",
            )
            is ApiResult.NetworkError -> AppLog.e(
                "Profile",
                "getProfile 网络错误: type=${result.type}",
                result.cause,
            )
            else -> AppLog.e(
                "Profile",
                "getProfile 未知结果: $result",
            )
        }
        return result
    }

    override suspend fun updateProfile(
        nickname: String?,
        avatarUrl: String?,
        gender: String?,
        signature: String?,
        address: String?,
        age: Int?,
    ): ApiResult<User> =
        callMapping {
            userApi.updateProfile(
                nickname = nickname,
                avatarUrl = avatarUrl,
                gender = gender,
                signature = signature,
                address = address,
                age = age,
            ).toDomain()
        }

    /**
     * Collects every address page into one list. With the default limit of 50 and no totalPage or
     * total, a first page of 50 items counts as full, so page 2 is requested. If page 2 returns 12
     * items, 12 < 50 ends the loop with 62 addresses. An exception on any page leaves the block,
     * so no partial list is produced.
     */
    override suspend fun getAddresses(): ApiResult<List<Address>> = callMapping {
        val all = mutableListOf<Address>()
        var page = 1
        while (true) {
            val res = userApi.getAddressPage(page = page, limit = ADDRESS_PAGE_SIZE)
            all += res.list.map { it.toDomain() }
            // The page number echoed by the server takes precedence over the requested one, and
            // the next request is that number plus one.
            val current = res.page ?: page
            // A missing or non-positive limit falls back to the page size. A limit of zero would
            // make every page, even an empty one, count as full and the loop would never stop.
            val limit = res.limit?.takeIf { it > 0 } ?: ADDRESS_PAGE_SIZE
            val hasMoreByLimit = res.list.size >= limit
            // Prefer totalPage, then total, then a full page as the signal that more pages exist
            val hasMore = res.totalPage?.let { current < it }
                ?: res.total?.let { all.size < it }
                ?: hasMoreByLimit
            if (!hasMore) break
            page = current + 1
        }
        // Removes addresses repeated across pages by id, keeping the first occurrence.
        all.distinctBy { it.id }
    }

    override suspend fun getAddressRegions(): ApiResult<List<AddressRegion>> = callMapping {
        userApi.getAddressRegions().map { it.toDomain() }
    }

    override suspend fun addAddress(
        recipient: String,
        phone: String,
        region: String,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address> =
        addAddress(
            recipient = recipient,
            phone = phone,
            region = region,
            cityId = null,
            detail = detail,
            isDefault = isDefault,
        )

    override suspend fun addAddress(
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address> =
        callMapping {
            userApi.addAddress(recipient, phone, region, cityId, detail, isDefault).toDomain()
        }

    override suspend fun updateAddress(
        id: Long,
        recipient: String,
        phone: String,
        region: String,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address> =
        updateAddress(
            id = id,
            recipient = recipient,
            phone = phone,
            region = region,
            cityId = null,
            detail = detail,
            isDefault = isDefault,
        )

    override suspend fun updateAddress(
        id: Long,
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address> =
        callMapping {
            userApi.updateAddress(id, recipient, phone, region, cityId, detail, isDefault).toDomain()
        }

    /**
     * The API response is discarded, so a successful deletion is reported only as Unit.
     */
    override suspend fun deleteAddress(id: Long): ApiResult<Unit> = callMapping {
        userApi.deleteAddress(id)
        Unit
    }

    override suspend fun submitRealName(
        name: String,
        idNumber: String,
        photoUrl: String,
    ): ApiResult<User> =
        callMapping {
            userApi.submitRealName(name = name, idNumber = idNumber, photoUrl = photoUrl).toDomain()
        }

    override suspend fun getBenefitsDetail(): ApiResult<JsonElement> = callMapping {
        userApi.getBenefitsDetail()
    }

    override suspend fun confirmPayPassword(payPassword: String): ApiResult<Boolean> = callMapping {
        userApi.confirmPayPassword(payPassword)
    }

    /**
     * Keeps the full medal list and the unlocked subset, both in the order the server returned
     * them.
     */
    override suspend fun getUserPanelInfo(userId: Long): ApiResult<UserPanelInfo> =
        callMapping {
            val response = userApi.getOtherUserPanel(userId)
            val allMedals = response.medalList.map { dto -> dto.toDomain() }
            UserPanelInfo(
                vipIconUrl = response.vipIcon,
                medals = allMedals.filter { it.unlocked },
                allMedals = allMedals,
                level = response.level,
            )
        }

    override suspend fun getOtherUserProfile(userId: Long): ApiResult<OtherUserProfile> =
        callMapping {
            // Uses the same panel endpoint as getUserPanelInfo but maps it to a profile view.
            val response = userApi.getOtherUserPanel(userId)
            val allMedals = response.medalList.map { dto -> dto.toDomain() }
            // Falls back to the requested userId when the response id is not positive, and to a
            // placeholder nickname when it is null or blank. Null svip and realNameVerified flags
            // become false, and merchantId is set only for a positive merchant id.
            OtherUserProfile(
                id = response.userId.takeIf { it > 0L } ?: userId,
                nickname = response.nickname.orEmpty().ifBlank { "未命名" },
                avatarUrl = response.avatar,
                signature = response.mark,
                isSvip = response.svip == true,
                realNameVerified = response.realNameVerified == true,
                address = response.addres,
                vipIconUrl = response.vipIcon,
                medals = allMedals.filter { it.unlocked },
                merchantId = response.merchant?.id?.takeIf { it > 0L },
            )
        }

    /**
     * Runs the block on the IO dispatcher inside safeApiCall, so every repository method returns
     * its outcome as an ApiResult.
     */
    private suspend fun <T> callMapping(
        block: suspend () -> T,
    ): ApiResult<T> = withContext(dispatchers.io) {
        safeApiCall { block() }
    }

    private companion object {
        /**
         * The number of addresses requested per page, and the fallback limit when a response gives
         * none.
         */
        const val ADDRESS_PAGE_SIZE = 50
    }
}
