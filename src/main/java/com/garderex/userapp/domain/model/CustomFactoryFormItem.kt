/*
 * Describes one field of a custom factory form, including its unit, default content and value
 * limits, all held as strings.
 */
package com.garderex.userapp.domain.model

data class CustomFactoryFormItem(
    val id: Long,
    val title: String,
    val formType: String,
    val inputType: String,
    val defaultContent: String,
    val unit: String,
    val minValue: String,
    val maxValue: String,
    val validationRule: String = "",
)
