/*
 * Builds the app's balance-recharge configuration from the legacy mini-program config and a
 * resolved payment scene. When the scene is unconfigured, the transfer methods, legacy accounts
 * and any Yike channels returned by the expander make up the list. Otherwise the scene policies
 * decide the methods, the default and the fee rate, and scene accounts supply the transfer
 * targets. The minimum amount comes from the legacy config on both paths.
 */
package com.garderex.userapp.data.repository

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.network.appJson
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.data.remote.dto.TransferAccountDto
import com.garderex.userapp.domain.model.PaymentMethodAvailability
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.PaymentPolicyContractException
import com.garderex.userapp.domain.model.PaymentSceneAccount
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeConfig
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.ResolvedPaymentScene
import com.garderex.userapp.domain.model.YikePaymentProjection
import com.garderex.userapp.domain.model.expandAvailableYikeChannels

import kotlinx.serialization.builtins.ListSerializer

fun resolveRechargeConfig(
    legacy: MiniProgramConfigDto,
    resolved: ResolvedPaymentScene,
    sceneAccounts: List<PaymentSceneAccount>,
    yikeProjection: YikePaymentProjection? = null,
): RechargeConfig {
    // A legacy lowest that is null, fails Money.ofYuan or is not above zero fen falls back to
    // Money.ofFen(10_000).
    val lowest = legacy.lowest
        ?.let { runCatching { Money.ofYuan(it) }.getOrNull() }
        ?.takeIf { money -> money.fen > 0L } ?: Money.ofFen(10_000)
    // Non-numeric text or a rate outside 0..100 becomes 0.0, so "150" and "abc" both yield 0.0.
    val legacyAliFeeRate = legacy.appRechargeAlipayFeeRate?.toDoubleOrNull()
        ?.takeIf { it >= 0.0 && it <= 100.0 } ?: 0.0
    val legacyDirectEnabled = legacy.appRechargeAlipayEnabled == true && !legacy.appRechargeAlipayCode.isNullOrBlank()
    // Legacy direct Alipay also needs a parseable fee rate within 0..100.
    val legacyDirectAvailable = legacyDirectEnabled &&
        legacy.appRechargeAlipayFeeRate?.toDoubleOrNull()?.let { it >= 0.0 && it <= 100.0 } == true
    if (!resolved.configured) {
        // A single synthetic YIKE_ALIPAY policy, marked available and default, is expanded with
        // the projection. Only the returned codes that map to a recharge method become the Yike
        // entries.
        val yikeMethods = expandAvailableYikeChannels(
            listOf(rechargePolicy(PaymentMethodCode.YIKE_ALIPAY, true)),
            PaymentSceneKey.BALANCE_RECHARGE,
            yikeProjection,
        ).mapNotNull { it.code.toRechargeMethod() }
        // The two transfer methods always come first. Direct Alipay is added only when no Yike
        // method came back, so defaultMethod here is always ALIPAY_TRANSFER.
        val methods = buildList {
            add(RechargeMethod.ALIPAY_TRANSFER)
            add(RechargeMethod.BANK_TRANSFER)
            if (yikeMethods.isNotEmpty()) {
                addAll(yikeMethods)
            } else if (legacyDirectAvailable) add(RechargeMethod.ALIPAY_DIRECT)
        }
        return RechargeConfig(
            methods = methods,
            defaultMethod = methods.firstOrNull(),
            unifiedScene = false,
            alipayAccounts = parseLegacyRechargeAccounts(legacy.alipayList, RechargeMethod.ALIPAY_TRANSFER),
            bankAccounts = parseLegacyRechargeAccounts(legacy.bankCardList, RechargeMethod.BANK_TRANSFER),
            lowestAmount = lowest,
            appAlipayEnabled = methods.contains(RechargeMethod.ALIPAY_DIRECT),
            appAlipayFeeRate = legacyAliFeeRate,
        )
    }
    val policies = expandAvailableYikeChannels(
        methods = resolved.methods,
        scene = PaymentSceneKey.BALANCE_RECHARGE,
        projection = yikeProjection,
    )
    // BALANCE is dropped. ALIPAY_DIRECT is kept only when legacy direct Alipay is enabled with a
    // non-blank code; unlike the legacy path, its fee rate need not parse.
    val appMethods = policies.mapNotNull { policy ->
        when (policy.code) {
            PaymentMethodCode.ALIPAY_TRANSFER -> RechargeMethod.ALIPAY_TRANSFER
            PaymentMethodCode.BANK_TRANSFER -> RechargeMethod.BANK_TRANSFER
            PaymentMethodCode.ALIPAY_DIRECT -> RechargeMethod.ALIPAY_DIRECT.takeIf { legacyDirectEnabled }
            PaymentMethodCode.BALANCE -> null
            PaymentMethodCode.YIKE_ALIPAY -> RechargeMethod.YIKE_ALIPAY
            PaymentMethodCode.YIKE_WECHAT -> RechargeMethod.YIKE_WECHAT
        }
    }
    val defaultCode = policies.firstOrNull { it.isDefault }?.code
    // If the default policy's method was filtered out, the first remaining method is used. For
    // example, a default of ALIPAY_DIRECT with legacy direct disabled and policies [BANK_TRANSFER,
    // ALIPAY_DIRECT] gives BANK_TRANSFER. The result is null when no method survives.
    val defaultMethod = defaultCode?.toRechargeMethod()?.takeIf { it in appMethods } ?: appMethods.firstOrNull()
    // Only the first ALIPAY_DIRECT policy supplies the rate, with the same 0..100 check and 0.0
    // fallback as the legacy rate.
    val aliFeeRate = policies.firstOrNull { it.code == PaymentMethodCode.ALIPAY_DIRECT }
        ?.feeRatePercent
        ?.toDoubleOrNull()
        ?.takeIf { it >= 0.0 && it <= 100.0 } ?: 0.0
    return RechargeConfig(
        methods = appMethods,
        defaultMethod = defaultMethod,
        unifiedScene = true,
        alipayAccounts = if (RechargeMethod.ALIPAY_TRANSFER in appMethods) {
            sceneAccounts.toRechargeAccounts(PaymentMethodCode.ALIPAY_TRANSFER)
        } else {
            emptyList()
        },
        bankAccounts = if (RechargeMethod.BANK_TRANSFER in appMethods) {
            sceneAccounts.toRechargeAccounts(PaymentMethodCode.BANK_TRANSFER)
        } else {
            emptyList()
        },
        lowestAmount = lowest,
        appAlipayEnabled = RechargeMethod.ALIPAY_DIRECT in appMethods,
        appAlipayFeeRate = aliFeeRate,
    )
}

/**
 * Creates an AVAILABLE policy with the fixed label "在线支付" and null trailing fields, used only to
 * seed the legacy Yike expansion.
 */
private fun rechargePolicy(code: PaymentMethodCode, isDefault: Boolean) = PaymentMethodPolicy(
    code,
    "在线支付",
    PaymentMethodAvailability.AVAILABLE,
    true,
    isDefault,
    null,
    null,
    null,
)

/**
 * Decodes a JSON array of transfer accounts. Blank input and malformed JSON both give an empty
 * list instead of an error.
 */
private fun parseLegacyRechargeAccounts(raw: String?, method: RechargeMethod): List<RechargeAccount> {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return emptyList()
    val deserialized = runCatching {
        appJson.decodeFromString(ListSerializer(TransferAccountDto.serializer()), trimmed)
    }
    val dtos = deserialized.getOrDefault(emptyList())
    // Only entries with isShow explicitly false are hidden, and null counts as shown, so every
    // kept account has isDefaultCopy true.
    return dtos.filter { it.isShow != false }.map { account ->
        RechargeAccount(
            id = account.id.orEmpty(),
            method = method,
            account = account.account.orEmpty(),
            accountNumber = account.cardNumber.orEmpty(),
            username = account.username.orEmpty(),
            bankName = account.bankName.orEmpty(),
            transferCode = account.code.orEmpty(),
            isDefaultCopy = account.isShow != false,
            sortOrder = account.sort,
            specify = account.goldBarMallType,
        )
    }
}

/**
 * Keeps scene accounts of the given method and carries accountRef over as sceneAccountRef. A code
 * with no recharge method throws PaymentPolicyContractException, but only when some account
 * matches it.
 */
private fun List<PaymentSceneAccount>.toRechargeAccounts(code: PaymentMethodCode): List<RechargeAccount> =
    filter { it.method == code }.map { account ->
        RechargeAccount(
            sceneAccountRef = account.accountRef,
            method = code.toRechargeMethod() ?: throw PaymentPolicyContractException("场景账户包含不支持的充值方式：${code.name}"),
            account = account.account,
            accountNumber = account.cardNumber,
            username = account.username,
            bankName = account.bankName,
            transferCode = account.transferCode,
        )
    }

/**
 * Because the when is exhaustive, a new PaymentMethodCode stops compilation here until it is
 * mapped. BALANCE has no recharge counterpart.
 */
private fun PaymentMethodCode.toRechargeMethod(): RechargeMethod? = when (this) {
    PaymentMethodCode.ALIPAY_TRANSFER -> RechargeMethod.ALIPAY_TRANSFER
    PaymentMethodCode.BANK_TRANSFER -> RechargeMethod.BANK_TRANSFER
    PaymentMethodCode.ALIPAY_DIRECT -> RechargeMethod.ALIPAY_DIRECT
    PaymentMethodCode.YIKE_ALIPAY -> RechargeMethod.YIKE_ALIPAY
    PaymentMethodCode.YIKE_WECHAT -> RechargeMethod.YIKE_WECHAT
    PaymentMethodCode.BALANCE -> null
}
