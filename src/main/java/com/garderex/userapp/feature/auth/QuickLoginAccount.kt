package com.garderex.userapp.feature.auth

/**
 * 每条「快捷登录选项」的数据：显示标签、账号与密码。
 */
data class QuickLoginAccount(
    val label: String,
    val account: String,
    val password: String,
)
