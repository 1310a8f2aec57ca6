/*
 * Bundles an agreement's title and code with an optional e-sign id and error message.
 */
package com.garderex.userapp.feature.goldbar

data class GoldBarAgreementPolicy(
    val title: String,
    val agreementCode: String,
    val eSignAgreementId: Long?,
    val error: String?,
)
