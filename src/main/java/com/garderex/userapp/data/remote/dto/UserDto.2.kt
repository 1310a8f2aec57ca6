/*
 * Holds a user record decoded with kotlinx.serialization, where every property has a default so
 * keys missing from the payload still decode; nowMoney is read through
 * FlexibleStringOrNullSerializer instead of the plain String serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * A missing userId decodes as 0, and every other missing key decodes as null, so callers must
 * handle null for any of them.
 */
@Serializable
data class UserDto(
    val userId: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val phone: String? = null,
    val sex: Int? = null,
    val age: Int? = null,
    val mark: String? = null,
    val addres: String? = null,
    val level: Int? = null,
    val experience: Long? = null,
    val experienceCount: Long? = null,
    val vip: Boolean? = null,
    val svip: Boolean? = null,
    val svipExpireTime: String? = null,
    val realNameVerified: Boolean? = null,
    val realName: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val nowMoney: String? = null,
    val integral: Int? = null,
    val collectCount: Int? = null,
    val birthday: String? = null,
    val merchant: MerchantStoreInfoDto? = null,
)
