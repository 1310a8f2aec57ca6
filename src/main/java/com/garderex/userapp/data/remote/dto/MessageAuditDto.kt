/*
 * Carries one decoded record with a numeric id and nullable content, nickName and createTime
 * strings, where content stays a plain string.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * A missing id decodes as 0 and missing string fields decode as null, because every property has a
 * default.
 */
@Serializable
data class MessageAuditDto(
    val id: Long = 0,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val content: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val nickName: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val createTime: String? = null,
)
