/*
 * Marks one fixed user ID as the official account.
 */
package com.garderex.userapp.domain.model

/**
 * 官方账号常量与判定。
 */
const val OFFICIAL_ACCOUNT_USER_ID: Long = 21212L

/** 判断某个用户 ID 是否是官方账号。 */
fun isOfficialAccount(userId: Long?): Boolean {
    // A null ID is never official.
    return userId != null && userId == OFFICIAL_ACCOUNT_USER_ID
}
