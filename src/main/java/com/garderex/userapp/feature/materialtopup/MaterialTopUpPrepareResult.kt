/*
 * The result of preparing a top-up: Ready carries the plan and the balance, while Blocked carries
 * a message and may flag real-name verification.
 */
package com.garderex.userapp.feature.materialtopup

sealed interface MaterialTopUpPrepareResult {
    data class Ready(
        val confirmation: MaterialTopUpConfirmation,
        val balanceGrams: Double,
    ) : MaterialTopUpPrepareResult

    data class Blocked(
        val message: String,
        val requiresRealName: Boolean = false,
        val balanceGrams: Double? = null,
    ) : MaterialTopUpPrepareResult
}
