/*
 * Holds an immutable user profile; fields up to realNameStatus are required, while the rest
 * default to null, false or zero.
 */
package com.garderex.userapp.domain.model

/**
 * As a data class it has generated equals and copy, so changed profiles are new instances.
 */
data class User(
    val id: Long,
    val nickname: String,
    val avatarUrl: String?,
    val gender: Gender,
    val phone: String?,
    val level: Int,
    val growthValue: Long,
    val nextLevelThreshold: Long,
    val realNameStatus: VerifyStatus,
    val signature: String? = null,
    val age: Int? = null,
    val address: String? = null,
    val isSvip: Boolean = false,
    /** SVIP 到期时间字符串。 */
    val svipExpireTime: String? = null,
    /** 积分余额。 */
    val integral: Int = 0,
    /** 真实姓名。 */
    val realName: String? = null,
    /** 所属商户 id。 */
    val merchantId: Long? = null,
)
