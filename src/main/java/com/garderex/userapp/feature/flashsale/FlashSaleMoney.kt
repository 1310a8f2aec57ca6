/*
 * Formats a yuan amount for the flash-sale screens with two decimals, truncated like
 * flashSaleMoney; an amount flashSaleMoney rejects reads "--".
 */
package com.garderex.userapp.feature.flashsale

internal fun formatMoney(value: Double): String = runCatching { flashSaleMoney(value) }.getOrDefault("--")
