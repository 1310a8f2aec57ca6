/*
 * Hands loading and previewing of the integral deduction to integralController.
 */
package com.garderex.userapp.feature.flashsale

internal suspend fun FlashSaleConfirmViewModel.loadIntegralPreview() {
    integralController.loadAndPreview()
}
