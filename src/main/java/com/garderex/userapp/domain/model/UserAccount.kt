/*
 * Holds a user's payout account and lists which bank location fields are still blank.
 */
package com.garderex.userapp.domain.model

data class UserAccount(
    val id: Long,
    val type: String,
    val name: String,
    val number: String,
    val bankName: String?,
    val isDefault: Boolean = false,
    val bankProvince: String = "",
    val bankCity: String = "",
    val bankBranch: String = ""
) {
    /**
     * Always empty unless type is exactly "bank"; otherwise adds a label for each blank field, in
     * province, city, branch order.
     */
    fun getMissingBankFields(): List<String> = buildList {
        if (type == "bank") {
            if (bankProvince.isBlank()) add("开户省份")
            if (bankCity.isBlank()) add("开户城市")
            if (bankBranch.isBlank()) add("支行/网点名称")
        }
    }
}
