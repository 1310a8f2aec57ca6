/*
 * Holds one wallet record decoded from JSON with kotlinx.serialization, keeping every value
 * nullable so that a sparse payload still decodes.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent keys decode without error; addTime reads the key
 * add_time while the rest use their property names, and the six annotated fields decode through
 * FlexibleStringOrNullSerializer instead of the plain String serializer.
 */
@Serializable
data class WalletConditionRecordDto(
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val id: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val orderNo: String? = null,
    val title: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val number: String? = null,
    @SerialName("add_time")
    val addTime: String? = null,
    val createTime: String? = null,
    val status: Int? = null,
    val pm: Int? = null,
    val failMsg: String? = null,
    val mark: String? = null,
    val operationType: Int? = null,
    val remark: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val price: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val weight: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class)
    val realTimePrice: String? = null,
    val comeFor: String? = null,
    val metalType: Int? = null,
)
