/*
 * Two page states: a loading placeholder or the member detail layout.
 */
package com.garderex.userapp.feature.membership

/**
 * 会员中心页面形态：加载占位或会员详情。
 */
enum class MembershipPageVariant {
    LOADING,
    FIGMA_VIP_DETAIL,
}
