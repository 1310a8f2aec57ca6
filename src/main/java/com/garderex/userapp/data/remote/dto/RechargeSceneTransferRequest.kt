package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 场景转账充值提交。 */
@Serializable
data class RechargeSceneTransferRequest(
    val price: String,
    val rechargeImage: List<String>,
    val accountRef: String,
    val orderNo: String,
)
