package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.AbacusPrice
import com.garderex.userapp.domain.model.AbacusRecord

/**
 * @Tag AbacusDto.toDomain() — 算盘 DTO → Domain（price 字符串转 Double）
 */
fun AbacusRecordDto.toDomain() = AbacusRecord(
    id               = id,
    status           = status,
    purchasePrice    = purchasePrice?.toDoubleOrNull() ?: 0.0,
    sellPrice        = sellPrice?.toDoubleOrNull() ?: 0.0,
    weight           = weight?.toDoubleOrNull() ?: 0.0,
    purchaseTotalPrice = purchaseTotalPrice?.toDoubleOrNull() ?: 0.0,
    estimatedValue   = estimatedValue?.toDoubleOrNull() ?: 0.0,
    estimatedRevenue = estimatedRevenue?.toDoubleOrNull() ?: 0.0,
    createTime       = createTime ?: "",
)

/**
 * A sellPrice of "12.5" yields 12.5, while "abc" or null yields 0.0, so zero and missing look the
 * same.
 */
fun AbacusPriceDto.toDomain() = AbacusPrice(
    sellPrice   = sellPrice?.toDoubleOrNull() ?: 0.0,
    adjustPrice = adjustPrice?.toDoubleOrNull() ?: 0.0,
)
