/*
 * Holds a countdown's label and its hours, minutes and seconds as display strings.
 */
package com.garderex.userapp.feature.flashsale

data class FlashSaleCountdown(
    val label: String,
    val hours: String,
    val minutes: String,
    val seconds: String,
)
