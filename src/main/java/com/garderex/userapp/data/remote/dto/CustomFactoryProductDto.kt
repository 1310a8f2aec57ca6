/*
 * Holds one custom factory product as decoded from JSON with kotlinx.serialization. Most fields
 * appear twice: a camelCase property and a snake_case twin whose serial name is set by
 * @SerialName. The two have distinct keys, so a payload in either style fills one member of the
 * pair and leaves the other at its default. Code reading this DTO must therefore check both fields
 * of a pair. Weight values are read into String? and the weight-input and quantity flags into
 * Int?, each through its own custom serializer.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.network.FlexibleBooleanOrIntOrNullSerializer
import com.garderex.userapp.core.network.FlexibleStringOrNullSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default (id 0, the rest null), so a missing key does not stop decoding. For
 * example, {"sales_count": 5} yields salesCountSnake = 5 and salesCount = null. If both keys of a
 * pair are present, each keeps its own value and neither overrides the other.
 */
@Serializable
data class CustomFactoryProductDto(
    val id: Long = 0,
    val name: String? = null,
    val image: String? = null,
    val images: List<String>? = null,
    val salesCount: Int? = null,
    @SerialName("sales_count") val salesCountSnake: Int? = null,
    val processList: List<CustomFactoryProcessDto>? = null,
    @SerialName("process_list") val processListSnake: List<CustomFactoryProcessDto>? = null,
    val categoryId: Long? = null,
    @SerialName("category_id") val categoryIdSnake: Long? = null,
    val categoryName: String? = null,
    @SerialName("category_name") val categoryNameSnake: String? = null,
    val sliderImages: List<String>? = null,
    @SerialName("slider_images") val sliderImagesSnake: List<String>? = null,
    val metalType: String? = null,
    @SerialName("metal_type") val metalTypeSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val minWeight: String? = null,
    @SerialName("min_weight") @Serializable(with = FlexibleStringOrNullSerializer::class) val minWeightSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val maxWeight: String? = null,
    @SerialName("max_weight") @Serializable(with = FlexibleStringOrNullSerializer::class) val maxWeightSnake: String? = null,
    @Serializable(with = FlexibleStringOrNullSerializer::class) val weightTolerance: String? = null,
    @SerialName("weight_tolerance") @Serializable(with = FlexibleStringOrNullSerializer::class) val weightToleranceSnake: String? = null,
    val deliveryDays: Int? = null,
    @SerialName("delivery_days") val deliveryDaysSnake: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val weightInputType: Int? = null,
    @SerialName("weight_input_type") @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val weightInputTypeSnake: Int? = null,
    @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val enableQuantitySelection: Int? = null,
    @SerialName("enable_quantity_selection") @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val enableQuantitySelectionSnake: Int? = null,
    val goldWeightConfigList: List<CustomFactoryWeightConfigDto>? = null,
    @SerialName("gold_weight_config_list") val goldWeightConfigListSnake: List<CustomFactoryWeightConfigDto>? = null,
    val formItemList: List<CustomFactoryFormItemDto>? = null,
    @SerialName("form_item_list") val formItemListSnake: List<CustomFactoryFormItemDto>? = null
)
