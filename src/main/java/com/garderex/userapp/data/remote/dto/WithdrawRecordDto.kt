/*
 * Holds one withdrawal record decoded from JSON; defaults let absent fields decode as zero or null
 * instead of failing.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * successImage is kept as a raw JsonElement, so any JSON shape is accepted.
 */
@Serializable
data class WithdrawRecordDto(
    val id: Long = 0,
    val extractPrice: String? = null,
    val balance: String? = null,
    val mark: String? = null,
    val failMsg: String? = null,
    val successImage: JsonElement? = null,
    val status: Int = 0,
    val createTime: String? = null
)
