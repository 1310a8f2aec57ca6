/*
 * Chooses the cancellation agreement HTML and orders customer service teams for display.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.domain.model.CustomerServiceTeam

private const val CANCEL_ACCOUNT_AGREEMENT_FALLBACK_HTML = """
    <p><strong>账号注销说明</strong></p>
    <p>注销后账号将无法恢复，余额、订单及相关权益可能无法继续使用。</p>
    <p>您有权申请注销本APP账号，可联系客服进行注销，账号注销后，我们将在15个工作日内删除您的个人信息或进行匿名化处理（法律法规要求留存的除外）。</p>
"""

/**
 * Blank or whitespace-only remote content falls back to the bundled agreement HTML.
 */
fun resolveCancelAccountAgreementHtml(remoteContent: String): String =
    remoteContent.takeIf { it.isNotBlank() } ?: CANCEL_ACCOUNT_AGREEMENT_FALLBACK_HTML

fun List<CustomerServiceTeam>.sortedForCustomerServiceDisplay(): List<CustomerServiceTeam> {
    fun rank(name: String): Int = when {
        name.contains("销售") -> 0
        name.contains("回收") -> 1
        name.contains("技术") -> 2
        else -> 3
    }
    // Stable sort keeps equal-rank teams in input order; unmatched names rank 3, last.
    return sortedWith(compareBy { rank(it.name) })
}
