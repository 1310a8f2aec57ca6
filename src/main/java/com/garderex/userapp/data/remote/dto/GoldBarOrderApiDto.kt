/*
 * Maps gold bar product-detail and inventory DTOs to a domain ReceivingAccount, using the same
 * steps for both. Each value comes from its camelCase property and falls back to the snake-case
 * one. A payment channel is built only when all of its fields are non-blank, so an account may
 * hold neither, one or both channels.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.AlipayChannel
import com.garderex.userapp.domain.model.BankCardChannel
import com.garderex.userapp.domain.model.ReceivingAccount

fun GoldBarProductDetailDto.toReceivingAccount(): ReceivingAccount {
    // The camelCase metal code defaults to 1 here, so 0 or 1 defers to the snake_case field,
    // then to the camelCase value if non-zero, then to 1.
    val metal = metalCode.takeIf { it != 0 && it != 1 } ?: metalCodeSnake ?: metalCode.takeIf { it != 0 } ?: 1
    // Only null triggers the fallback, so a blank camelCase value still wins over the snake-case
    // one and then fails the blank check below.
    val aliHolder = alipayHolder ?: alipayHolderSnake
    val aliAccount = alipayAccount ?: alipayAccountSnake
    val bHolder = bankHolder ?: bankHolderSnake
    val bCard = bankCardNo ?: bankCardNoSnake
    val bName = bankName ?: bankNameSnake
    return ReceivingAccount(
        metalCode = metal,
        alipay = if (!aliHolder.isNullOrBlank() && !aliAccount.isNullOrBlank()) {
            AlipayChannel(aliHolder, aliAccount)
        } else {
            null
        },
        bankCard = if (!bHolder.isNullOrBlank() && !bCard.isNullOrBlank() && !bName.isNullOrBlank()) {
            BankCardChannel(bHolder, bCard, bName)
        } else {
            null
        },
    )
}

/**
 * Mirrors the product-detail mapper above, so any change must be made to both.
 */
fun GoldBarInventoryDto.toReceivingAccount(): ReceivingAccount {
    // The camelCase metal code defaults to 1 here, so 0 or 1 defers to the snake_case field,
    // then to the camelCase value if non-zero, then to 1.
    val metal = metalCode.takeIf { it != 0 && it != 1 } ?: metalCodeSnake ?: metalCode.takeIf { it != 0 } ?: 1
    val aliHolder = alipayHolder ?: alipayHolderSnake
    val aliAccount = alipayAccount ?: alipayAccountSnake
    val bHolder = bankHolder ?: bankHolderSnake
    val bCard = bankCardNo ?: bankCardNoSnake
    val bName = bankName ?: bankNameSnake
    return ReceivingAccount(
        metalCode = metal,
        alipay = if (!aliHolder.isNullOrBlank() && !aliAccount.isNullOrBlank()) {
            AlipayChannel(aliHolder, aliAccount)
        } else {
            null
        },
        bankCard = if (!bHolder.isNullOrBlank() && !bCard.isNullOrBlank() && !bName.isNullOrBlank()) {
            BankCardChannel(bHolder, bCard, bName)
        } else {
            null
        },
    )
}
