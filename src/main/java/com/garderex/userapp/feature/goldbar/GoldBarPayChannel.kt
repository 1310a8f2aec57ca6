/*
 * One payment channel offered on the gold bar payment page: its selection key ("transfer",
 * "alipay", "yue", "yike", "yike_wechat") and the name shown for it.
 */
package com.garderex.userapp.feature.goldbar

data class GoldBarPayChannel(
    val key: String,
    val name: String,
)
