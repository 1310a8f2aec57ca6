/*
 * Lists the two top login tabs; LoginState.tab starts on Mobile.
 */
package com.garderex.userapp.feature.auth

/**
 * 登录顶部 Tab。
 *
 * - [Mobile]：手机号登录
 * - [Account]：账号 + 密码登录
 */
enum class LoginTab {
    Mobile,
    Account,
}
