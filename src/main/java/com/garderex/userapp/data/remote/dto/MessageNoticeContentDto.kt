/*
 * Holds the content of a message notice decoded with kotlinx.serialization. Each property names
 * its own serializer through @Serializable(with = ...), so that serializer replaces the default
 * one for its Kotlin type. The two Int fields use the serializer named for booleans or ints.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleBooleanOrNullSerializer
import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization treats each key as optional. An empty
 * JSON object therefore decodes to an instance whose fields are all null.
 */
@Serializable
data class MessageNoticeContentDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val bookId: Long? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val userId: Long? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val bookType: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class)
    val type: Int? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val avatar: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val nickname: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val coverImage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val content: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val originContent: String? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val followMark: Boolean? = null,
    @Serializable(with = FlexibleBooleanOrNullSerializer::class)
    val isReplyBook: Boolean? = null,
)
