/*
 * Saved address with recipient, phone, region text, detail and default flag; the city id is
 * optional.
 */
package com.garderex.userapp.domain.model

data class Address(
    val id: Long,
    val recipient: String,
    val phone: String,
    val region: String,
    val detail: String,
    val isDefault: Boolean,
    val cityId: Long? = null,
)
