/*
 * Pairs each membership agreement with the page code used to fetch it and its dialog title.
 */
package com.garderex.userapp.feature.membership

/**
 * 会员页可打开的协议类型。
 *
 * 每种协议对应独立的 page code 与标题。
 */
enum class MembershipAgreementType(
    val code: String,
    val title: String,
) {
    SERVICE(
        code = "svip_agreement",
        title = "SVIP会员服务协议",
    ),
    BENEFITS(
        code = "vip_level_detail",
        title = "会员权益说明",
    ),
    ;

    /**
     * Derived from title, so every constant gets its own fallback message.
     */
    val unavailableMessage: String
        get() = "${title}内容暂未配置"

    /**
     * Shown when the agreement request fails without a server message.
     */
    val loadFailedMessage: String
        get() = "${title}加载失败，请重试"
}
