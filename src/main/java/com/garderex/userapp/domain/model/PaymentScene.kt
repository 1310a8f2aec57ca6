/*
 * Groups the payment method policies offered under one named scene key.
 */
package com.garderex.userapp.domain.model

data class PaymentScene(
    val key: PaymentSceneKey,
    val name: String,
    val methods: List<PaymentMethodPolicy>,
)

/*
 * Maps a metal type to its purchase scene key and turns a scene policy into that scene's
 * executable, allowed payment methods and a default. An unconfigured policy and a missing scene
 * are reported differently.
 */

/**
 * Default allow-list for resolve: a method outside this set is dropped even when the scene marks
 * it executable.
 */
val PAYMENT_SCENE_POLICY_METHOD_CODES: Set<PaymentMethodCode> = setOf(
    PaymentMethodCode.BALANCE,
    PaymentMethodCode.ALIPAY_DIRECT,
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.ALIPAY_TRANSFER,
    PaymentMethodCode.BANK_TRANSFER,
)

/**
 * Only codes 1, 2 and 3 map to a scene. Any other value throws instead of falling back.
 */
fun purchasePaymentSceneKey(metalType: Int): PaymentSceneKey = when (metalType) {
    1 -> PaymentSceneKey.PURCHASE_AU
    2 -> PaymentSceneKey.PURCHASE_PT
    3 -> PaymentSceneKey.PURCHASE_AG
    else -> throw PaymentPolicyContractException("贵金属类型无效，无法读取购金支付配置")
}

/**
 * 未配置策略或找不到场景时不返回任何可用支付方式。
 * 默认支付方式优先取标记为默认的可用方式，否则取第一个可用方式。
 */
fun PaymentScenePolicy.resolve(
    sceneKey: PaymentSceneKey,
    allowedMethods: Set<PaymentMethodCode> = PAYMENT_SCENE_POLICY_METHOD_CODES,
): ResolvedPaymentScene {
    if (!policyConfigured) {
        return ResolvedPaymentScene(
            configured = false,
            scene = null,
            methods = emptyList(),
            defaultMethod = null,
        )
    }
    // configurationReady stays true here, so callers can tell a missing scene from an unconfigured
    // policy.
    val scene = scenes.firstOrNull { it.key == sceneKey }
        ?: return ResolvedPaymentScene(
            configured = true,
            scene = null,
            methods = emptyList(),
            defaultMethod = null,
        )
    val openMethods = scene.methods.filter { it.executable && it.code in allowedMethods }
    // For example, open methods [ALIPAY_DIRECT, BALANCE marked default] give BALANCE. With no
    // default flag, ALIPAY_DIRECT is used, and an empty list gives null.
    val defaultMethod = openMethods.firstOrNull { it.isDefault } ?: openMethods.firstOrNull()
    return ResolvedPaymentScene(
        configured = true,
        scene = scene,
        methods = openMethods,
        defaultMethod = defaultMethod,
    )
}
