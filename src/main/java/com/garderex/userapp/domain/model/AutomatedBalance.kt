/*
 * Holds a gold weight, two more weights and a cash amount, all Double.
 */
package com.garderex.userapp.domain.model

data class AutomatedBalance(
    val goldWeight : Double,
    val ptWeight : Double,
    val agWeight : Double,
    val cashMoney : Double
)
