/*
 * Collects recharge options: enabled methods, a default method, Alipay and bank account lists, a
 * minimum amount and direct-Alipay fee settings.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

/**
 * Every field has a default, so with none given no methods are available, defaultMethod is null
 * and policyConfigured stays false.
 */
data class RechargeConfig(
    val availableMethods: List<RechargeMethod> = emptyList(),
    val defaultMethod: RechargeMethod? = null,
    val policyConfigured: Boolean = false,
    val alipayAccounts: List<RechargeAccount> = emptyList(),
    val bankAccounts: List<RechargeAccount> = emptyList(),
    val minimumAmount: Money = Money.ofFen(10_000L), // 兜底 100 元
    val directAlipayEnabled: Boolean = false,
    val directAlipayFeeRatePercent: Double = 0.0,
)
