/*
 * Holds an optional book id, user id, cover image and reason decoded by kotlinx.serialization,
 * with each field passed through a custom nullable serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleLongOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the input decodes as null instead of
 * failing.
 */
@Serializable
data class MessageAuditContentDto(
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val bookId: Long? = null,
    @Serializable(with = FlexibleLongOrNullSerializer::class)
    val userId: Long? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val coverImage: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val reason: String? = null,
)
