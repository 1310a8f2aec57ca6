/*
 * Derives what the gold bar payment page needs from configuration: the purchase agreement for a
 * metal type, the payment channels offered, the Yike-expanded method list and whether payment has
 * expired. The agreement lookup matches config entries by a trimmed, lowercased metal key. Channel
 * building maps each PaymentMethodCode to a channel key, drops methods whose switches are off, and
 * keeps only the first method per key.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.data.remote.dto.MetalConfigDto
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.toSelectionKey
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull

/**
 * 金条买金协议从 [MetalConfigDto] 推导。
 */
fun resolveGoldBarAgreementPolicy(metalType: Int, configs: List<MetalConfigDto>): GoldBarAgreementPolicy {
    // Metal types 1, 2 and 3 map to keys. Any other value gives an empty key, which the branch
    // below reports as a metal type error rather than a config error.
    val fallbackKey = when (metalType) {
        1 -> "au"
        2 -> "pt"
        3 -> "ag"
        else -> ""
    }
    val cfg = configs.firstOrNull { it.metalType.trim().lowercase() == fallbackKey }
    if (cfg == null) {
        return GoldBarAgreementPolicy(
            title = "买金协议",
            code = "",
            esignId = null,
            error = if (fallbackKey.isBlank()) "金属类型异常" else "协议配置异常，请联系客服"
        )
    }
    val name = cfg.displayName?.trim()?.takeIf { it.isNotBlank() } ?: when (fallbackKey) {
        "pt" -> "铂金"
        "ag" -> "白银"
        else -> "黄金"
    }
    val title = "$name买金协议"
    val code = (cfg.agreementCode ?: "").trim()
    val esignRaw = (cfg.esignAgreementId ?: "").trim()
    // Only a positive integer counts. For example, "12" gives 12L, while "0", "-3" or "abc" give
    // null.
    val esign = esignRaw.toIntOrNull()?.takeIf { it > 0 }?.toLong()
    val err = when {
        // Flags an error when the esign id is unusable, or when it is absent and the code is also
        // blank. For example, code "X" with an empty esign id passes with esignId null.
        esign == null && (esignRaw.isNotEmpty() || code.isBlank()) -> "协议配置异常，请联系客服"
        else -> null
    }
    return GoldBarAgreementPolicy(title = title, code = code, esignId = esign, error = err)
}

/**
 * Both transfer codes share "transfer", so the later one is dropped by deduplication. Yike codes
 * take their selection key, or null if they don't convert.
 */
private fun PaymentMethodCode.toGoldBarPayKey(): String? = when (this) {
    PaymentMethodCode.ALIPAY_TRANSFER,
    PaymentMethodCode.BANK_TRANSFER -> "transfer"
    PaymentMethodCode.ALIPAY_DIRECT -> "alipay"
    PaymentMethodCode.YIKE_ALIPAY,
    PaymentMethodCode.YIKE_WECHAT -> toYikePaymentMethodOrNull()?.toSelectionKey()
    PaymentMethodCode.BALANCE -> "yue"
    else -> null
}

/** 把支付方式转换为金条支付渠道：按开关过滤，并按 key 去重。 */
fun List<PaymentMethodPolicy>.toGoldBarPayChannels(
    onlinePaymentIsOpen: Boolean,
    directPayCode: String,
    balancePayEnabled: Boolean
): List<GoldBarPayChannel> {
    val result = mutableListOf<GoldBarPayChannel>()
    for (method in this) {
        val key = method.code.toGoldBarPayKey() ?: continue
        when {
            // Direct Alipay needs online payment open and a non-blank directPayCode. Balance needs
            // its own switch.
            method.code == PaymentMethodCode.ALIPAY_DIRECT && (!onlinePaymentIsOpen || directPayCode.isBlank()) -> continue
            method.code == PaymentMethodCode.BALANCE && !balancePayEnabled -> continue
        }
        if (result.any { it.key == key }) continue
        val name = when (key) {
            "alipay" -> "在线支付"
            "yue" -> "余额支付"
            "transfer" -> "转账支付"
            "yike" -> method.displayName.takeIf { it.isNotBlank() } ?: "在线支付"
            "yike_wechat" -> method.displayName.takeIf { it.isNotBlank() } ?: "微信支付"
            else -> method.displayName
        }
        result.add(GoldBarPayChannel(key = key, name = name))
    }
    return result
}

fun resolveGoldBarPaymentMethods(
    methods: List<PaymentMethodPolicy>,
    policySceneKey: PaymentSceneKey,
    projection: YikePaymentProjection?
): List<PaymentMethodPolicy> {
    return methods.expandAvailableYikeChannels(
        paymentSceneKey = policySceneKey,
        projection = projection
    )
}

/**
 * An expireMs of 0 or less means no local deadline. For example, expireMs 1000 with nowMs 1000
 * counts as expired.
 */
fun isGoldBarPaymentExpired(
    serverExpired: Boolean,
    expireMs: Long,
    nowMs: Long
): Boolean = serverExpired || (expireMs > 0 && nowMs >= expireMs)
