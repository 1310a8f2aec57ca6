/*
 * Declares suspend calls for the signed-in user's profile, shipping addresses, pay-password check,
 * real-name submission, other users' panels and benefit details, returning DTOs or raw JSON. Only
 * getAddressPage has a body. It builds on getAddresses, so every implementation gets paging for
 * free, always as a single page.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.data.remote.dto.AddressDto
import com.garderex.userapp.data.remote.dto.AddressPageDto
import com.garderex.userapp.data.remote.dto.AddressRegionDto
import com.garderex.userapp.data.remote.dto.OtherUserPanelDto
import com.garderex.userapp.data.remote.dto.UserDto
import kotlinx.serialization.json.JsonElement

interface UserApi {
    suspend fun getProfile(): UserDto
    /**
     * Optional fields default to null, so callers may leave them out.
     */
    suspend fun updateProfile(
        nickname: String?,
        avatarUrl: String?,
        gender: String?,
        signature: String? = null,
        address: String? = null,
        age: Int? = null
    ): UserDto
    suspend fun getAddresses(): List<AddressDto>
    // Returns all addresses as a single page; page and limit are ignored.
    suspend fun getAddressPage(page: Int = 1, limit: Int = 50): AddressPageDto {
        val addresses = getAddresses()
        // With three addresses the result is page 1, limit 3, totalPages 1, total 3. With none,
        // limit is forced to 1 so it is never zero, while total stays 0.
        return AddressPageDto(
            list = addresses,
            page = 1,
            limit = addresses.size.coerceAtLeast(1),
            totalPage = 1,
            total = addresses.size.toLong()
        )
    }
    suspend fun getAddressRegions(): List<AddressRegionDto>
    suspend fun addAddress(
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean
    ): AddressDto
    suspend fun updateAddress(
        id: Long,
        recipient: String,
        phone: String,
        region: String,
        cityId: Long?,
        detail: String,
        isDefault: Boolean
    ): AddressDto
    suspend fun deleteAddress(id: Long)
    suspend fun confirmPayPassword(payPassword: String): Boolean
    suspend fun submitRealName(
        name: String,
        idNumber: String,
        photoUrl: String
    ): UserDto
    suspend fun getOtherUserPanel(userId: Long): OtherUserPanelDto
    suspend fun getBenefitsDetail(): JsonElement
}
