/*
 * Holds immutable transfer account details, where isBank marks a bank card and accountRef may be
 * omitted.
 */
package com.garderex.userapp.domain.model

data class TransferAccount(
    val isBank: Boolean,   // true=银行卡
    val account: String,    // 账号
    val username: String,   // 户名
    val bankName: String,   // 行名
    val code: String,       // 行号
    val accountRef: String = "",
)
