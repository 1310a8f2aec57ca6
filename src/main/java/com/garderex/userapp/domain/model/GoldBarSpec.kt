package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight

/** 金条条块规格。 */
data class GoldBarSpec(
    val id: Long,
    val name: String,
    val weight: Weight,
    val price: Money,
    val stock: Int,
    val imageUrl: String,
)
