package com.garderex.userapp.domain.model

data class YikePaymentProjection(
    val configVersion: String?,
    val scenes: List<YikePaymentScene>,
) {
    /**
     * Finds the first scene with the key, then its first channel of the method, with no
     * availability filtering.
     */
    fun channel(
        sceneKey: PaymentSceneKey,
        method: YikePaymentMethod,
    ): YikePaymentChannel? =
        scenes.firstOrNull { it.key == sceneKey }
            ?.channels
            ?.firstOrNull { it.paymentMethod == method }
}
