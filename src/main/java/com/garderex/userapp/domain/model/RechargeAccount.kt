/*
 * Describes one recharge destination account, and works out number and stableKey from the stored
 * fields on every read.
 */
package com.garderex.userapp.domain.model

data class RechargeAccount(
    val id: String = "",
    val accountRef: String = "",
    val method: RechargeMethod,
    val account: String = "",
    val cardNumber: String = "",
    val username: String = "",
    val bankName: String = "",
    val code: String = "",
    val isShow: Boolean = true,
    val sort: String? = null,
    val goldBarMallTypes: List<String> = emptyList(),
) {
    /** 收款账号号码：银行转账取卡号，其余取账号 */
    val number: String
        get() = if (method == RechargeMethod.BANK_TRANSFER) cardNumber else account

    /** 优先 accountRef，其次 id，都为空时由方式、号码和户名拼接 */
    val stableKey: String
        get() = accountRef.ifBlank {
            // Example: with blank accountRef and id, BANK_TRANSFER with card 6222 and username A
            // gives "BANK_TRANSFER:6222:A", so two such accounts with the same number and name
            // share one key.
            id.ifBlank { "${method.name}:$number:$username" }
        }
}
