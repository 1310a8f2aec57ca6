/*
 * Converts between the app's payment method codes, the Yike method enum and string selection keys,
 * and expands a Yike Alipay policy into one policy per usable channel. Policy lists and a
 * projection enter expandAvailableYikeChannels, which gets filtered channels from
 * availableYikeChannels and maps each channel's method back to a code.
 */
package com.garderex.userapp.domain.model

/**
 * Any code other than the two Yike codes yields null.
 */
fun PaymentMethodCode.toYikePaymentMethodOrNull(): YikePaymentMethod? {
    return when (this) {
        PaymentMethodCode.YIKE_ALIPAY -> YikePaymentMethod.ALIPAY
        PaymentMethodCode.YIKE_WECHAT -> YikePaymentMethod.WECHAT
        else -> null
    }
}

fun YikePaymentMethod.toPaymentMethodCode(): PaymentMethodCode {
    return when (this) {
        YikePaymentMethod.ALIPAY -> PaymentMethodCode.YIKE_ALIPAY
        YikePaymentMethod.WECHAT -> PaymentMethodCode.YIKE_WECHAT
    }
}

/**
 * These keys round-trip with String.toYikePaymentMethodOrNull; Alipay uses the bare "yike" key.
 */
fun YikePaymentMethod.toSelectionKey(): String {
    return when (this) {
        YikePaymentMethod.ALIPAY -> "yike"
        YikePaymentMethod.WECHAT -> "yike_wechat"
    }
}

fun String.toYikePaymentMethodOrNull(): YikePaymentMethod? {
    return when (this) {
        "yike" -> YikePaymentMethod.ALIPAY
        "yike_wechat" -> YikePaymentMethod.WECHAT
        else -> null
    }
}

fun String.toBackendPayType(): String {
    // Both Yike keys collapse to one backend type, e.g. "yike_wechat" becomes "yike"; any other
    // string passes through unchanged.
    return if (toYikePaymentMethodOrNull() != null) "yike" else this
}

/**
 * Replaces the Yike Alipay policy with one policy per available Yike channel of the scene;
 * only the first expanded channel may keep the default flag.
 */
fun List<PaymentMethodPolicy>.expandAvailableYikeChannels(
    sceneKey: PaymentSceneKey,
    projection: YikePaymentProjection?,
): List<PaymentMethodPolicy> {
    val result = mutableListOf<PaymentMethodPolicy>()
    forEach { policy ->
        if (policy.code != PaymentMethodCode.YIKE_ALIPAY) {
            result += policy
            return@forEach
        }
        // With a null projection or no usable channel, nothing is added, so the Alipay policy
        // disappears from the result.
        val channels = projection.availableYikeChannels(sceneKey)
        channels.forEachIndexed { index, channel ->
            result += policy.copy(
                code = channel.paymentMethod.toPaymentMethodCode(),
                displayName = channel.displayName,
                isDefault = policy.isDefault && index == 0,
                feeRatePercent = channel.feeRatePercent ?: policy.feeRatePercent,
                expireMinutes = channel.expireMinutes ?: policy.expireMinutes,
            )
        }
    }
    return result
}

fun YikePaymentProjection?.availableYikeChannels(
    sceneKey: PaymentSceneKey,
): List<YikePaymentChannel> {
    // If several scenes share the key, only the first is used; a null projection gives an empty
    // list.
    val scene = this?.scenes?.firstOrNull { it.key == sceneKey }
    return scene?.channels.orEmpty().filter {
        // A channel must be both available and creatable per order to be kept.
        it.available && it.orderScopedCreatable
    }
}
