package com.garderex.userapp.domain.model

/** 我的邀请 */
data class PromoterInvite(
    val nickname: String,
    val phone: String,
    val avatar: String,
    val registerTime: String
)
