/*
 * Defines user account data access: reading and updating the profile, managing the address book,
 * submitting real-name details, loading benefits, confirming the pay password and looking up other
 * users. Implementations must provide the address overloads that take no cityId. The overloads
 * that take cityId forward to them by default.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.UserPanelInfo
import kotlinx.serialization.json.JsonElement

interface UserRepository {
    suspend fun getProfile(): ApiResult<User>
    suspend fun updateProfile(
        nickname: String?,
        avatarUrl: String?,
        gender: String?,
        signature: String? = null,
        address: String? = null,
        age: Int? = null,
    ): ApiResult<User>
    suspend fun getAddresses(): ApiResult<List<Address>>
    /**
     * This default makes no request and returns code -1, so region data is unavailable unless an
     * implementation overrides it.
     */
    suspend fun getAddressRegions(): ApiResult<List<AddressRegion>> {
        return ApiResult.Error(-1, "地区数据未配置")
    }
    /**
     * This default drops cityId and calls the five-argument addAddress. For example, a call with
     * cityId 310100 sends only the recipient, phone, region, detail and isDefault values, so the
     * city is lost unless this overload is overridden.
     */
    suspend fun addAddress(
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address> = addAddress(recipient, phone, region, detail, isDefault)
    suspend fun addAddress(
        recipient: String,
        phone: String,
        region: String,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address>
    /**
     * This default forwards in the same way, discarding cityId and calling the overload without it
     * for the same address id.
     */
    suspend fun updateAddress(
        id: Long,
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address> = updateAddress(id, recipient, phone, region, detail, isDefault)
    suspend fun updateAddress(
        id: Long,
        recipient: String,
        phone: String,
        region: String,
        detail: String,
        isDefault: Boolean,
    ): ApiResult<Address>
    suspend fun deleteAddress(id: Long): ApiResult<Unit>
    suspend fun submitRealName(name: String, idNumber: String, photoUrl: String): ApiResult<User>
    /**
     * Benefits detail comes back as a raw JsonElement, so callers must interpret its structure
     * themselves.
     */
    suspend fun getBenefitsDetail(): ApiResult<JsonElement>
    suspend fun confirmPayPassword(payPassword: String): ApiResult<Boolean>
    suspend fun getUserPanelInfo(userId: Long): ApiResult<UserPanelInfo>
    suspend fun getOtherUserProfile(userId: Long): ApiResult<OtherUserProfile>
}
