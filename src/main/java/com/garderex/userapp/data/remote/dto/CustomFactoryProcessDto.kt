package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 定制工厂加工项单项。 */
@Serializable
data class CustomFactoryProcessDto(
    val id: Long = 0L,
    val name: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val feePerGram: String? = null,
    @SerialName("fee_per_gram")
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val feePerGramSnake: String? = null,
)
