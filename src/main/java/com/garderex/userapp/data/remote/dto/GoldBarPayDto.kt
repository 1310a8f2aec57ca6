/*
 * Converts a remote gold bar product item into the domain GoldBarSpec, filling missing values with
 * defaults and rounding the weight down to whole centigrams.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.domain.model.GoldBarSpec

internal fun GoldBarProductItemDto.toGoldBarSpec(): GoldBarSpec {
    // An unparsable weight string falls back to zero centigrams
    val centigrams = weight?.let { runCatching { Weight.ofGramsRoundDown(it).centigram }.getOrElse { 0L } }
        ?: 0L
    // A missing price becomes zero fen, and the image takes imageUrl first, then imageUrlSnake,
    // then mainImage.
    return GoldBarSpec(
        id = id,
        name = name,
        weight = Weight.ofCentigram(centigrams),
        price = Money.ofFen(price ?: 0L),
        stock = stock,
        imageUrl = imageUrl ?: imageUrlSnake ?: mainImage ?: "",
    )
}
