/*
 * Converts a UserDto into the domain User, defaulting missing counters to zero and the nickname to
 * empty text, and treating null flags as false.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus
import kotlinx.serialization.Serializable

/**
 * merchantId stays null unless merchant is present and its id is positive; for example, an id of 0
 * gives null.
 */
fun UserDto.toDomain(): User = User(
    id = userId,
    nickname = nickname.orEmpty(),
    avatarUrl = avatar,
    gender = toGender(sex),
    phone = phone,
    level = level ?: 0,
    growthValue = experience ?: 0,
    nextLevelThreshold = experienceCount ?: 0,
    realNameStatus = if (realNameVerified == true) VerifyStatus.VERIFIED else VerifyStatus.UNVERIFIED,
    signature = mark,
    age = age,
    address = addres,
    isSvip = svip == true,
    svipExpireTime = svipExpireTime,
    integral = integral ?: 0,
    realName = realName,
    merchantId = merchant?.id?.takeIf { it > 0L },
)

/**
 * Any code other than 1, 2 or 3, including null, maps to UNKNOWN.
 */
private fun toGender(sex: Int?): Gender = when (sex) {
    1 -> Gender.MALE
    2 -> Gender.FEMALE
    3 -> Gender.SECRET
    else -> Gender.UNKNOWN
}

/*
 * Holds a user record decoded with kotlinx.serialization, where every property has a default so
 * keys missing from the payload still decode; nowMoney is read through
 * FlexibleStringOrNullSerializer instead of the plain String serializer.
 */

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
