/*
 * Converts address DTOs into domain models, replacing null strings and null lists with empty ones.
 */
@file:JvmName("AddressDtoKt")

package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.AddressRegion

fun AddressDto.toDomain(): Address = Address(
    id = id,
    recipient = realName.orEmpty(),
    phone = phone.orEmpty(),
    // Non-blank province, city and district joined with a full-width comma
    region = listOf(province, city, district).filter { !it.isNullOrBlank() }.joinToString("，"),
    detail = detail.orEmpty(),
    isDefault = isDefault,
    cityId = cityId
)

/**
 * Recurses into child regions, so a nested region tree converts in one call; a null child list
 * becomes an empty list.
 */
fun AddressRegionDto.toDomain(): AddressRegion = AddressRegion(
    name = name,
    cityId = cityId,
    children = child.orEmpty().map { it.toDomain() }
)
