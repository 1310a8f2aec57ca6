/*
 * Bank card details: holder name, card number and bank name as strings.
 */
package com.garderex.userapp.domain.model

data class BankCardChannel(
    val holderName: String,
    val cardNo: String,
    val bankName: String
)
