/*
 * One display row of the gold board. Its prices are already formatted as strings, and any of them
 * may be null.
 */
package com.garderex.userapp.feature.goldboard

data class GoldBoardRowUi(
    val name: String,
    val recycleYuan: String?,
    val sellYuan: String?,
    val highYuan: String?,
    val lowYuan: String?,
)
