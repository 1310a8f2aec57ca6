package com.garderex.userapp.data.remote.api

import kotlinx.serialization.Serializable

/** 用户确认收货 */
@Serializable
data class GoldBarConfirmReceiveRequest(val id: Long)
