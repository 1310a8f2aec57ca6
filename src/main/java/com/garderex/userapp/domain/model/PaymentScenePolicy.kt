/*
 * Holds a policy's payment scenes and whether a policy is configured at all.
 */
package com.garderex.userapp.domain.model

data class PaymentScenePolicy(
    val policyConfigured: Boolean,
    val version: Long?,
    val scenes: List<PaymentScene>,
)
