/*
 * Holds one custom factory form item decoded with kotlinx.serialization, keeping camelCase and
 * snake_case keys in separate paired properties, so a reader must check both. The min and max
 * values are read through FlexibleStringOrNullSerializer rather than the plain String serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to 0 for id and null for the others
 * instead of failing.
 */
@Serializable
data class CustomFactoryFormItemDto(
    val id: Long = 0,
    val title: String? = null,
    val formType: String? = null,
    @SerialName("form_type") val formTypeSnake: String? = null,
    val inputType: String? = null,
    @SerialName("input_type") val inputTypeSnake: String? = null,
    val defaultContent: String? = null,
    @SerialName("default_content") val defaultContentSnake: String? = null,
    val unit: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val minValue: String? = null,
    @SerialName("min_value") @Serializable(FlexibleStringOrNullSerializer::class) val minValueSnake: String? = null,
    @Serializable(FlexibleStringOrNullSerializer::class) val maxValue: String? = null,
    @SerialName("max_value") @Serializable(FlexibleStringOrNullSerializer::class) val maxValueSnake: String? = null,
    val validationRule: String? = null,
    @SerialName("validation_rule") val validationRuleSnake: String? = null,
)
