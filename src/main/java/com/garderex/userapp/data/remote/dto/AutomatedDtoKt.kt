/*
 * Converts hosted-account DTOs into domain models and fills missing price, weight and creation
 * time with defaults.
 */
@file:JvmName("AutomatedDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.AutomatedBalance
import com.garderex.userapp.domain.model.AutomatedOrder

/**
 * 中文注释：托管 DTO → Domain 映射
 */
fun AutomatedOrderDto.toDomain(): AutomatedOrder =
    AutomatedOrder(
        id = id,
        metalType = metalType,
        price = price ?: "0",
        weight = weight ?: "0",
        status = status,
        createTime = createTime ?: ""
    )

/**
 * Each balance string is parsed to a Double, and null or unparsable text such as "abc" becomes
 * 0.0, so a bad field reads as zero instead of throwing.
 */
fun AutomatedBalanceDto.toDomain(): AutomatedBalance =
    AutomatedBalance(
        goldWeight = auWeight?.toDoubleOrNull() ?: 0.0,
        ptWeight = ptWeight?.toDoubleOrNull() ?: 0.0,
        agWeight = agWeight?.toDoubleOrNull() ?: 0.0,
        cashMoney = nowMoney?.toDoubleOrNull() ?: 0.0
    )
