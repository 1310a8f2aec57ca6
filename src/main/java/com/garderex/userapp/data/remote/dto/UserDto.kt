/*
 * Converts a UserDto into the domain User, defaulting missing counters to zero and the nickname to
 * empty text, and treating null flags as false.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.Gender
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VerifyStatus

/**
 * merchantId stays null unless merchant is present and its id is positive; for example, an id of 0
 * gives null.
 */
fun UserDto.toDomain(): User = User(
    userId = userId,
    nickname = nickname.orEmpty(),
    avatar = avatar,
    gender = toGender(sex),
    phone = phone,
    level = level ?: 0,
    experience = experience ?: 0,
    experienceCount = experienceCount ?: 0,
    verifyStatus = if (realNameVerified == true) VerifyStatus.VERIFIED else VerifyStatus.UNVERIFIED,
    mark = mark,
    age = age,
    addres = addres,
    svip = svip == true,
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
