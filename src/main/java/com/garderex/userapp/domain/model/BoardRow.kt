/*
 * Holds one price-board row for a metal, with string values; high and low may be absent.
 */
package com.garderex.userapp.domain.model

data class BoardRow(
    val metal: MetalType,
    val name: String,
    val recycleYuan: String,
    val sellYuan: String,
    val highYuan: String?,
    val lowYuan: String?,
)
