package com.garderex.userapp.domain.model

/**
 * 金条转账信息。
 */
data class GoldBarTransferInfo(
    val alipay: TransferAccount?,
    val bankCard: TransferAccount?,
    val directPayCode: String = "",
    val agreementCode: String = "",
    val metalDisplayName: String = "",
) {
    /** 兜底判断：响应里至少含一项转账渠道。 */
    val hasAny: Boolean get() = alipay != null || bankCard != null
}
