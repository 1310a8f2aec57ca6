/*
 * Serializable request body of profile fields; optional ones default to null, with sex 0 and
 * status false.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CancelAccountRequest(
    val nickname: String,
    val avatar: String,
    val addres: String? = null,
    val mark: String? = null,
    val age: Int? = null,
    val sex: Int = 0,
    val status: Boolean = false,
)
