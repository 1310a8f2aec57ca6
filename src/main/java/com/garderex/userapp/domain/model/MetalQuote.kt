/*
 * Holds one metal's quote as strings and derives its state from them.
 */
package com.garderex.userapp.domain.model

data class MetalQuote(
    val price: String = "",
    val buy: String = "",
    val sell: String = "",
    val high: String = "",
    val low: String = "",
    val change: String = ""
) {
    /**
     * Only exactly "0" is rejected; "0.00" still passes.
     */
    fun isValid() = price.isNotBlank() && price != "0"
    fun isRising() = change.startsWith("+")
    fun isFalling() = change.startsWith("-")
}
