package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

/** 群显示开关：JSON `chatCode` + `showOnProfile` */
@Serializable
data class GroupVisibilityRequest(
    val chatCode: String,
    val showOnProfile: Boolean,
)
